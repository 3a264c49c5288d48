package com.wellerix.cdx.extractor.model;

import java.util.concurrent.TimeUnit;

/**
 * Bytes uploaded in the current clock hour, summed over all streams. Once they reach the hourly
 * threshold the limit is reached until the next hour begins. A threshold of zero or less means no
 * limit.
 */
public class TelemetryPublisherDataSize implements TelemetryPublisherDataSizeMXBean {
  private final long dataExportThresholdPerHour;
  private long hour;
  private long exportedSize;

  public TelemetryPublisherDataSize(long dataExportThresholdPerHour) {
    this.dataExportThresholdPerHour = dataExportThresholdPerHour;
  }

  @Override
  public long getDataExportThresholdPerHour() {
    return dataExportThresholdPerHour;
  }

  @Override
  public synchronized long getDataExportedSizeThisHour() {
    rollHour();
    return exportedSize;
  }

  @Override
  public boolean isDataExportedSizeThresholdLimitReached() {
    return dataExportThresholdPerHour > 0
        && getDataExportedSizeThisHour() >= dataExportThresholdPerHour;
  }

  public synchronized void incrementExportedDataSize(long size) {
    rollHour();
    exportedSize += size;
  }

  private void rollHour() {
    long now = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis());
    if (now != hour) {
      hour = now;
      exportedSize = 0;
    }
  }
}
