/*
 * Exports a file by copying it into the configured local directory under its own base name,
 * leaving the source in place. Copy failures surface as RuntimeException, and the export size
 * threshold is never reported as reached.
 */
package com.wellerix.cdx.client.impl.bulk.upload;

import com.wellerix.cdx.client.ExporterConfig;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads complete file to local file system.
 */
public class LocalFileSystemUploader implements FileUploader {
  private static final Logger LOG =
      LoggerFactory.getLogger(LocalFileSystemUploader.class);
  private final ExporterConfig config;
  private final String streamName;

  public LocalFileSystemUploader(String streamName, ExporterConfig config) {
    this.config = config;
    this.streamName = streamName;
  }

  /**
   * Copies file to destination.
   */
  @Override
  public void export(String localPath) {
    String destDir = config.getLocalPathDir();
    LOG.info(String.format("Uploading %s to localPath:%s", localPath, destDir));
    // FilenameUtils.getName drops the directory part, so /tmp/x/a.json lands as a.json inside
    // destDir; an existing file of that name is overwritten by copyFile.
    File destFile = new File(destDir, FilenameUtils.getName(localPath));
    try {
      FileUtils.copyFile(new File(localPath), destFile);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getStreamName() {
    return streamName;
  }

  @Override
  public boolean isDataExportedSizeThresholdLimitReached() {
    return false;
  }
}
