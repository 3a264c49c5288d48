package com.wellerix.cdx.extractor.model;

/**
 * The JMX view of one stream's counters.
 */
public interface TelemetryPublisherCountersMXBean {
  String getStreamName();

  long getIngestSuccessCount();

  long getIngestFailCount();

  long getExportSuccessCount();

  long getExportFailCount();

  long getExportedDataSize();
}
