package com.wellerix.cdx.extractor.model;

/**
 * The JMX view of the bytes uploaded in the current hour against the hourly limit.
 */
public interface TelemetryPublisherDataSizeMXBean {
  long getDataExportThresholdPerHour();

  long getDataExportedSizeThisHour();

  boolean isDataExportedSizeThresholdLimitReached();
}
