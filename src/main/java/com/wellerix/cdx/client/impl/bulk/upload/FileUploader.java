package com.wellerix.cdx.client.impl.bulk.upload;

/**
 * Abstraction of sending a file to a remote location.
 */
public interface FileUploader {
  /**
   * Uploads the file at the provided path to the remote location.
   */
  void export(String filePath);

  /**
   * Noting that this upload is for the given stream.
   */
  String getStreamName();

  /**
   * Check if the total data size uploaded exceeds the configured threshold limit.
   *
   * @return boolean stating if the Thresholds have exceeded or not.
   */
  boolean isDataExportedSizeThresholdLimitReached();
}
