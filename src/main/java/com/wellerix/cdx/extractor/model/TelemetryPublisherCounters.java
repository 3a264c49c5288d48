/*
 * Holds five atomic counters for one stream, read through the MXBean getters and advanced through
 * the increment methods, so many threads can update them without locks.
 * TelemetryPublisherCountersMap creates one of these per stream name on first use.
 */
package com.wellerix.cdx.extractor.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts, for one stream, the records taken in from the sources, the files exported and the bytes
 * uploaded.
 */
public class TelemetryPublisherCounters implements TelemetryPublisherCountersMXBean {
  private final String streamName;
  private final AtomicLong ingestSuccessCount = new AtomicLong();
  private final AtomicLong ingestFailCount = new AtomicLong();
  private final AtomicLong exportSuccessCount = new AtomicLong();
  private final AtomicLong exportFailCount = new AtomicLong();
  /**
   * Byte total for this stream only; the hourly total across all streams is kept in
   * TelemetryPublisherDataSize.
   */
  private final AtomicLong exportedDataSize = new AtomicLong();

  public TelemetryPublisherCounters(String streamName) {
    this.streamName = streamName;
  }

  @Override
  public String getStreamName() {
    return streamName;
  }

  @Override
  public long getIngestSuccessCount() {
    return ingestSuccessCount.get();
  }

  @Override
  public long getIngestFailCount() {
    return ingestFailCount.get();
  }

  @Override
  public long getExportSuccessCount() {
    return exportSuccessCount.get();
  }

  @Override
  public long getExportFailCount() {
    return exportFailCount.get();
  }

  @Override
  public long getExportedDataSize() {
    return exportedDataSize.get();
  }

  /**
   * Each increment is one atomic step, so concurrent callers never lose a count.
   */
  public void incrementIngestSuccessCount() {
    ingestSuccessCount.incrementAndGet();
  }

  public void incrementIngestFailCount() {
    ingestFailCount.incrementAndGet();
  }

  public void incrementExportSuccessCount() {
    exportSuccessCount.incrementAndGet();
  }

  public void incrementExportFailCount() {
    exportFailCount.incrementAndGet();
  }

  /**
   * Adds size in one atomic step: adding 1024 and then 512 leaves 1536.
   */
  public void incrementExportedDataSize(long size) {
    exportedDataSize.addAndGet(size);
  }
}
