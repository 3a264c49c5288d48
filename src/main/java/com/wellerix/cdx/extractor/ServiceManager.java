/*
 * Builds Service models from cluster manager API objects, or from an HDP cluster and a type name,
 * and caches them in a concurrent map keyed by the generated id. An id is the cluster id from
 * clusterManager passed through the first id generator, in injected order, that accepts the type.
 * HMS services use the same lookup with the type forced to HMS. createService always rebuilds and
 * overwrites, while the HMS and HDP paths publish with putIfAbsent, so racing callers get back
 * whichever instance was stored first.
 */
package com.wellerix.cdx.extractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.util.HdpUtils;
import com.wellerix.cdx.extractor.util.ServiceIdGenerator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps one Service per service id, so every extractor of a service shares the same instance.
 * Ids come from the first id generator that supports the service type.
 */
@Component
public class ServiceManager {
  /**
   * Used both as the type passed to the id generators for HMS ids and as the type stored on HMS
   * services.
   */
  private static final String HMS = ServiceType.HMS.name();

  /**
   * Keyed by cdxId; nothing in this class removes entries, so a service stays cached for the
   * manager's lifetime.
   */
  private final ConcurrentMap<String, Service> services = new ConcurrentHashMap<>();
  private final ClusterManager clusterManager;
  private final List<ServiceIdGenerator> idGenerators;

  @Autowired
  public ServiceManager(ClusterManager clusterManager, Collection<ServiceIdGenerator> idGenerators) {
    this.clusterManager = clusterManager;
    // The copy fixes the iteration order, so when several generators support one type, the first
    // in the injected collection's order always decides the id.
    this.idGenerators = ImmutableList.copyOf(idGenerators);
  }

  public Service getOrCreateService(ApiCluster c, ApiService s, CmApiClient client) {
    // The id is computed here and again inside createService, so a miss runs the matching
    // generator twice.
    Service service = services.get(generateServiceId(c, s, client));
    return service != null ? service : createService(c, s, client);
  }

  /**
   * Builds the service and replaces any cached one with the same id. A HIVE service gets the HMS
   * service of its metastore as its template.
   */
  Service createService(ApiCluster c, ApiService s, CmApiClient client) {
    Cluster cluster = clusterManager.getOrCreateCluster(c);
    // An empty list, never null, when the API reports no maintenance owners.
    List<String> owners = Lists.newLinkedList();
    if (s.getMaintenanceOwners() != null) {
      for (ApiEntityType o : s.getMaintenanceOwners()) {
        owners.add(o.name());
      }
    }

    Service service = new Service();
    service.setCdxId(generateServiceId(c, s, client));
    service.setSourceId(cluster.getCdxId());
    service.setName(s.getName());
    service.setDisplayName(s.getDisplayName());
    service.setType(s.getType());
    service.setMaintenanceMode(s.getMaintenanceMode());
    service.setMaintenanceOwners(owners);
    service.setServiceUrl(s.getServiceUrl());
    // Only HIVE gets a template; the HMS service is cached under its own HMS-typed id, apart from
    // the HIVE service's id.
    if (ServiceType.HIVE.name().equals(s.getType())) {
      service.setServiceTemplate(getOrCreateServiceHMS(c, s, client));
    }
    // Unlike the HMS and HDP paths, put overwrites any service already stored under this id.
    services.put(service.getCdxId(), service);
    return service;
  }

  /**
   * The HMS service behind a HIVE service, or behind a service that depends on one (IMPALA), with
   * the metastore database settings of that Hive service.
   */
  public Service getOrCreateServiceHMS(ApiCluster c, ApiService s, CmApiClient client) {
    // The id comes from the service passed in (for example an IMPALA service) with the type set to
    // HMS, so it can differ from the HMS id reached through that service's Hive service.
    String id = generateServiceIdWithType(c, s, client, HMS);
    Service hms = services.get(id);
    if (hms != null) {
      return hms;
    }
    ApiService hive = s;
    // Reads the config naming the Hive service and fetches it; a null name makes findDependency
    // throw IllegalArgumentException, and an unknown service surfaces as a 404
    // WebApplicationException.
    if (!ServiceType.HIVE.name().equals(s.getType())) {
      hive = client.findDependency(c, s,
          client.getServiceConfig(s, HMSServiceIdGenerator.HIVE_SERVICE));
    }
    hms = new Service();
    hms.setCdxId(id);
    hms.setSourceId(clusterManager.getOrCreateCluster(c).getCdxId());
    hms.setName(hive.getName());
    hms.setDisplayName(hive.getDisplayName());
    hms.setType(HMS);
    hms.setMaintenanceOwners(Lists.<String>newLinkedList());
    // Each value is the configured value, else its default, else null, so these database fields
    // can stay null.
    hms.setHmsDbHost(client.getServiceConfig(hive, "hive_metastore_database_host"));
    hms.setHmsDbName(client.getServiceConfig(hive, "hive_metastore_database_name"));
    hms.setHmsDbPort(client.getServiceConfig(hive, "hive_metastore_database_port"));
    hms.setHmsDbUser(client.getServiceConfig(hive, "hive_metastore_database_user"));
    // If another thread stored an HMS service first, that one is returned and the one built here
    // is dropped.
    Service cached = services.putIfAbsent(id, hms);
    return cached != null ? cached : hms;
  }

  /**
   * HDP services have no cluster manager entry: the type names the service.
   */
  public Service getOrCreateServiceForHdp(Cluster cluster, String serviceType) {
    // HDP ids come from HdpUtils, not from the generators, so no id generator needs to support HDP
    // types.
    String id = HdpUtils.generateServiceId(clusterManager.generateClusterId(cluster), serviceType);
    Service service = services.get(id);
    if (service != null) {
      return service;
    }
    service = new Service();
    service.setCdxId(id);
    service.setSourceId(cluster.getCdxId());
    service.setName(serviceType);
    service.setDisplayName(serviceType);
    service.setType(serviceType);
    // Passes the cluster's own owner list rather than a fresh one.
    service.setMaintenanceOwners(cluster.getMaintenanceOwners());
    Service cached = services.putIfAbsent(id, service);
    return cached != null ? cached : service;
  }

  public String generateServiceId(ApiCluster c, ApiService s, CmApiClient client) {
    return generateServiceIdWithType(c, s, client, s.getType());
  }

  public String generateServiceIdWithType(ApiCluster c, ApiService s, CmApiClient client,
      String serviceType) {
    String clusterId = clusterManager.generateClusterId(c);
    for (ServiceIdGenerator generator : idGenerators) {
      if (generator.isSupportedService(serviceType)) {
        return generator.generateIdentity(clusterId, s, c, client);
      }
    }
    // getOrCreateService and createService also end here when no generator accepts the service's
    // type.
    throw new IllegalArgumentException("No id generator for service type " + serviceType);
  }
}
