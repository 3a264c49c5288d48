/*
 * Defines the read-only JMX view of Hive extraction statistics, registered under NAME; each
 * attribute maps a service name to its latest value.
 */
package com.wellerix.cdx.extractor.hive;

import java.util.Map;

public interface HiveExtractorMXBean {
  public static final String NAME = "com.wellerix.extractor:type=HiveExtractorMXBean";

  public Map<String, Long> getDurationInMilliSeconds();

  public Map<String, Long> getLastRun();

  public Map<String, Integer> getDatabasesExtracted();

  public Map<String, Integer> getTablesExtracted();

  public Map<String, Integer> getViewsExtracted();
}
