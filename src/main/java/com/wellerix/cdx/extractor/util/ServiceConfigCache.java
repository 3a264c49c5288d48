/*
 * Keeps the latest cluster version, service and client configuration for each HDFS service, keyed
 * by the id that ServiceManager generates. update fills the cache and getServiceData reads it, so
 * a lookup returns null until update has run for that service.
 */
package com.wellerix.cdx.extractor.util;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.ServiceManager;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.google.common.collect.Maps;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceConfigCache {

  /**
   * This is a concurrent map, so updates and lookups may come from different extractor threads.
   */
  private final Map<String, Entry> cache;
  private final ServiceManager serviceExtractorManager;

  @Autowired
  public ServiceConfigCache(ServiceManager serviceExtractorManager) {
    cache = Maps.newConcurrentMap();
    this.serviceExtractorManager = serviceExtractorManager;
  }

  /**
   * Returns null when no entry has been stored under this id.
   */
  public Entry getServiceData(String sourceId) {
    return cache.get(sourceId);
  }

  public void update(ApiCluster cluster, ApiService service, HadoopConfiguration clientConfig, CmApiClient client) {
    // only HDFS services are cached
    if (!ServiceType.HDFS.name().equals(service.getType())) {
      return;
    }

    Entry entry = new Entry(cluster, service, clientConfig);
    String id = serviceExtractorManager.generateServiceId(cluster, service, client);
    // A later update for the same id replaces the earlier entry.
    cache.put(id, entry);
  }

  public static class Entry {
    private final String version;
    private final ApiService service;
    private final HadoopConfiguration clientConfig;

    Entry(ApiCluster cluster, ApiService service, HadoopConfiguration clientConfig) {
      // The version is copied when the entry is built, so it reflects the cluster at the time of
      // the last update.
      this.version = cluster.getFullVersion();
      this.service = service;
      this.clientConfig = clientConfig;
    }

    public String getVersion() {
      return version;
    }

    public ApiService getService() {
      return service;
    }

    public HadoopConfiguration getClientConfig() {
      return clientConfig;
    }
  }
}
