/*
 * Accepts files for export without sending them anywhere: export only logs the path at debug
 * level, the size threshold is never reached, and the stream name is returned as given.
 */
package com.wellerix.cdx.client.impl.bulk.upload;

import com.wellerix.cdx.client.ExporterConfig;
import com.wellerix.cdx.client.impl.bulk.CdxBulkExporter;
import com.google.common.annotations.VisibleForTesting;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NullUploader implements FileUploader {
  private static final Logger LOG =
      LoggerFactory.getLogger(NullUploader.class);
  private final ExporterConfig configs;
  private final String stream;

  public NullUploader(String stream, ExporterConfig configs) {
    this.configs = configs;
    this.stream = stream;
  }

  @Override
  public void export(String localPath) {
    LOG.debug("Exporting {}", localPath);
  }

  @Override
  public String getStreamName() {
    return stream;
  }

  @VisibleForTesting
  String getCurrTimeStamp() {
    // Formats the current time in milliseconds with the bulk exporter's shared formatter.
    return CdxBulkExporter.FORMATTER.print(Instant.now().getMillis());
  }

  @Override
  public boolean isDataExportedSizeThresholdLimitReached() {
    return false;
  }
}
