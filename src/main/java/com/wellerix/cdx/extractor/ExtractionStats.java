/*
 * Merges per-service extraction statistics from several sources into one map keyed by service
 * name; addStats overwrites existing entries with the same name, and getStat returns null for an
 * unknown service.
 */
package com.wellerix.cdx.extractor;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

public class ExtractionStats {
  private final Map<String, ServiceExtractionStats> stats = Maps.newHashMap();

  public void addStats(Map<String, ServiceExtractionStats> newStats) {
    stats.putAll(newStats);
  }

  public Collection<String> getServices() {
    return stats.keySet();
  }

  public ServiceExtractionStats getStat(String serviceName) {
    return stats.get(serviceName);
  }
}
