/*
 * Holds the latest Hive extraction statistics for each service name and exposes them over JMX
 * through the HiveExtractorMXBean getters. Each finished run copies its reporter's values in
 * through updateCounters. That call replaces the service's previous entries, so the maps show the
 * most recent run and not running totals.
 */
package com.wellerix.cdx.extractor.hive;

import com.google.common.collect.Maps;

import java.util.Map;

public class HiveCounters implements HiveExtractorMXBean {

  private final Map<String, Long> serviceNameToLastRun =
      Maps.newConcurrentMap();
  private final Map<String, Long> serviceNameToDurationInMilliSeconds =
      Maps.newConcurrentMap();
  private final Map<String, Integer> serviceNameToNumDatabasesExtracted =
      Maps.newConcurrentMap();
  private final Map<String, Integer> serviceNameToNumTablesExtracted =
      Maps.newConcurrentMap();
  private final Map<String, Integer> serviceNameToNumViewsExtracted =
      Maps.newConcurrentMap();

  /**
   * The getters return the live concurrent maps themselves, so a JMX reader sees updates as soon
   * as they are put.
   */
  @Override
  public Map<String, Long> getDurationInMilliSeconds() {
    return serviceNameToDurationInMilliSeconds;
  }

  @Override
  public Map<String, Long> getLastRun() {
    return serviceNameToLastRun;
  }

  @Override
  public Map<String, Integer> getDatabasesExtracted() {
    return serviceNameToNumDatabasesExtracted;
  }

  @Override
  public Map<String, Integer> getTablesExtracted() {
    return serviceNameToNumTablesExtracted;
  }

  @Override
  public Map<String, Integer> getViewsExtracted() {
    return serviceNameToNumViewsExtracted;
  }

  /**
   * Synchronized so two runs cannot interleave their five puts. The getters are not synchronized,
   * so a reader may briefly see one service with values from different runs.
   */
  public synchronized void updateCounters(String serviceName,
                                          HiveExtractorReporter reporter) {

    serviceNameToDurationInMilliSeconds.put(serviceName, reporter.getDuration());
    serviceNameToLastRun.put(serviceName, reporter.getStartTime());
    serviceNameToNumDatabasesExtracted.put(serviceName, reporter
        .getNumDatabases());
    serviceNameToNumTablesExtracted.put(serviceName, reporter.getNumTables());
    serviceNameToNumViewsExtracted.put(serviceName, reporter.getNumViews());
  }
}
