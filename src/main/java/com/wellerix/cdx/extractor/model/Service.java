/*
 * Mutable bean for one cluster service, written out under the schema name Service. It extends
 * Entity directly, so it has no extraction time and no entity type. Services nest through
 * serviceTemplate, and the hmsDb fields are plain strings with nothing that ties them to an HMS
 * service. All values are stored exactly as given.
 */
package com.wellerix.cdx.extractor.model;

import java.util.List;

/**
 * A service of a cluster; sourceId is the id of its cluster. A HIVE service carries the HMS
 * service of its metastore as its template, and an HMS service the metastore database settings.
 */
@SchemaName("Service")
public class Service extends Entity {
  private String sourceId;
  private String name;
  private String displayName;
  /**
   * A free string rather than a ServiceType; to match a constant, compare with ServiceType.name(),
   * which is case-sensitive.
   */
  private String type;
  private String serviceUrl;
  /**
   * False unless set.
   */
  private boolean maintenanceMode;
  /**
   * Stored by reference and null if never set.
   */
  private List<String> maintenanceOwners;
  /**
   * Jackson writes this as a nested object, which can carry its own template in turn.
   */
  private Service serviceTemplate;
  private String hmsDbHost;
  private String hmsDbName;
  /**
   * The port is kept as a string, so no parsing or range check happens here.
   */
  private String hmsDbPort;
  private String hmsDbUser;

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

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

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getServiceUrl() {
    return serviceUrl;
  }

  public void setServiceUrl(String serviceUrl) {
    this.serviceUrl = serviceUrl;
  }

  public boolean isMaintenanceMode() {
    return maintenanceMode;
  }

  public void setMaintenanceMode(boolean maintenanceMode) {
    this.maintenanceMode = maintenanceMode;
  }

  public List<String> getMaintenanceOwners() {
    return maintenanceOwners;
  }

  public void setMaintenanceOwners(List<String> maintenanceOwners) {
    this.maintenanceOwners = maintenanceOwners;
  }

  public Service getServiceTemplate() {
    return serviceTemplate;
  }

  public void setServiceTemplate(Service serviceTemplate) {
    this.serviceTemplate = serviceTemplate;
  }

  public String getHmsDbHost() {
    return hmsDbHost;
  }

  public void setHmsDbHost(String hmsDbHost) {
    this.hmsDbHost = hmsDbHost;
  }

  public String getHmsDbName() {
    return hmsDbName;
  }

  public void setHmsDbName(String hmsDbName) {
    this.hmsDbName = hmsDbName;
  }

  public String getHmsDbPort() {
    return hmsDbPort;
  }

  public void setHmsDbPort(String hmsDbPort) {
    this.hmsDbPort = hmsDbPort;
  }

  public String getHmsDbUser() {
    return hmsDbUser;
  }

  public void setHmsDbUser(String hmsDbUser) {
    this.hmsDbUser = hmsDbUser;
  }
}
