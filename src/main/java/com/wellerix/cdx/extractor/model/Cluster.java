/*
 * Holds a cluster's published fields through plain getters and setters, with no logic or checks.
 * Each setter stores the reference it is given, so the owner list and service collection are
 * shared with the caller rather than copied, and object fields stay null until set.
 */
package com.wellerix.cdx.extractor.model;

import java.util.Collection;
import java.util.List;

import org.joda.time.Instant;

/**
 * A cluster as published on the cm-snapshot stream, with the services seen in the last poll.
 */
@SchemaName("Cluster")
public class Cluster extends Entity {
  private String name;
  private String displayName;
  private String cmUuid;
  private String version;
  private ClusterStatus status;
  /**
   * A primitive, so an unset cluster reads as not in maintenance mode rather than null.
   */
  private boolean maintenanceMode;
  /**
   * Null until set; getOrCreateServiceForHdp in ServiceManager passes this same list to every HDP
   * service it creates.
   */
  private List<String> maintenanceOwners;
  private String envName;
  private String altusClusterName;
  private String altusClusterOwner;
  private String altusClusterType;
  private String altusInstanceTypeWorker;
  private String altusInstanceTypeComputeWorker;
  private String altusAwsRegion;
  /**
   * Null until set; a Joda-Time Instant, a point on the UTC timeline with no zone.
   */
  private Instant clusterCreationTime;
  /**
   * Null until set rather than empty.
   */
  private Collection<Service> services;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getCmUuid() {
    return cmUuid;
  }

  public void setCmUuid(String cmUuid) {
    this.cmUuid = cmUuid;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public ClusterStatus getStatus() {
    return status;
  }

  public void setStatus(ClusterStatus status) {
    this.status = status;
  }

  public boolean isMaintenanceMode() {
    return maintenanceMode;
  }

  public void setMaintenanceMode(boolean maintenanceMode) {
    this.maintenanceMode = maintenanceMode;
  }

  /**
   * Returns the stored list itself, so edits made through it change this cluster's owners.
   */
  public List<String> getMaintenanceOwners() {
    return maintenanceOwners;
  }

  public void setMaintenanceOwners(List<String> maintenanceOwners) {
    this.maintenanceOwners = maintenanceOwners;
  }

  public String getEnvName() {
    return envName;
  }

  public void setEnvName(String envName) {
    this.envName = envName;
  }

  public String getAltusClusterName() {
    return altusClusterName;
  }

  public void setAltusClusterName(String altusClusterName) {
    this.altusClusterName = altusClusterName;
  }

  public String getAltusClusterOwner() {
    return altusClusterOwner;
  }

  public void setAltusClusterOwner(String altusClusterOwner) {
    this.altusClusterOwner = altusClusterOwner;
  }

  public String getAltusClusterType() {
    return altusClusterType;
  }

  public void setAltusClusterType(String altusClusterType) {
    this.altusClusterType = altusClusterType;
  }

  public String getAltusInstanceTypeWorker() {
    return altusInstanceTypeWorker;
  }

  public void setAltusInstanceTypeWorker(String altusInstanceTypeWorker) {
    this.altusInstanceTypeWorker = altusInstanceTypeWorker;
  }

  public String getAltusInstanceTypeComputeWorker() {
    return altusInstanceTypeComputeWorker;
  }

  public void setAltusInstanceTypeComputeWorker(String altusInstanceTypeComputeWorker) {
    this.altusInstanceTypeComputeWorker = altusInstanceTypeComputeWorker;
  }

  public String getAltusAwsRegion() {
    return altusAwsRegion;
  }

  public void setAltusAwsRegion(String altusAwsRegion) {
    this.altusAwsRegion = altusAwsRegion;
  }

  public Instant getClusterCreationTime() {
    return clusterCreationTime;
  }

  public void setClusterCreationTime(Instant clusterCreationTime) {
    this.clusterCreationTime = clusterCreationTime;
  }

  /**
   * Returns the stored collection itself, not a copy.
   */
  public Collection<Service> getServices() {
    return services;
  }

  public void setServices(Collection<Service> services) {
    this.services = services;
  }
}
