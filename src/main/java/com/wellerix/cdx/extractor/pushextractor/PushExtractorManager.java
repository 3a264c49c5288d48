/*
 * Registry of push extractors keyed by cluster, service and data type, with a combined shutdown
 * check across all of them.
 */
package com.wellerix.cdx.extractor.pushextractor;

import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

/**
 * Manager for all push extractors per service.
 */
public class PushExtractorManager {

  private ConcurrentMap<String, PushExtractor> extractorMap = Maps.newConcurrentMap();

  public PushExtractor getExtractor(String clusterName, String serviceName, String dataType) {
    return extractorMap.get(getKey(clusterName, serviceName, dataType));
  }

  public void addExtractor(String clusterName, String serviceName, String dataType, PushExtractor extractor) {
    // A second add for the same key replaces the earlier extractor.
    extractorMap.put(getKey(clusterName, serviceName, dataType), extractor);
  }

  private String getKey(String clusterName, String serviceName, String dataType) {
    // E.g. cluster c1, service hive1 and type Audits give the key c1/hive1/Audits.
    return clusterName + "/" + serviceName + "/" + dataType;
  }

  public boolean hasExtractor(String clusterName, String serviceName, String dataType) {
    return getExtractor(clusterName, serviceName, dataType) != null;
  }

  /**
   * Returns true for an empty map; stops at the first extractor that is not ready, so later
   * extractors are not asked and do not flush.
   */
  public boolean isReadyForShutdown(long lastActivityTime) {
    for (PushExtractor extractor : extractorMap.values()) {
      if (!extractor.isReadyForShutdown(lastActivityTime)) {
        return false;
      }
    }
    return true;
  }
}
