/*
 * Uploads one local file to the configured S3 bucket under a key built from the stream name,
 * cluster identifiers and the current timestamp. export builds the key once, logs the destination
 * and sends the file through a client from the shared factory. getClient and getCurrTimeStamp are
 * package-visible so tests can replace the client and the clock. The size-threshold check returns
 * false.
 */
package com.wellerix.cdx.client.impl.bulk.upload;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.wellerix.cdx.client.AwsS3ClientFactory;
import com.wellerix.cdx.client.ExporterConfig;
import com.wellerix.cdx.client.impl.bulk.CdxBulkExporter;
import com.wellerix.cdx.extractor.util.S3Util;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploader for S3 data store
 */
public class S3Uploader implements FileUploader {
  private static final Logger LOG = LoggerFactory.getLogger(S3Uploader.class);
  private final ExporterConfig configs;
  private final String streamName;

  public S3Uploader(String streamName, ExporterConfig configs) {
    this.configs = configs;
    this.streamName = streamName;
  }

  @Override
  public void export(String localPath) {
    // The key is built once and reused, because each getKeyName call reads the clock again and
    // could give a different key from the one that was logged.
    String keyName = getKeyName();
    LOG.info(String.format("Uploading %s to S3://%s/%s", localPath, configs.getS3BucketName(),
        keyName));
    getClient().putObject(
        new PutObjectRequest(configs.getS3BucketName(), keyName, new File(localPath)));
  }

  @VisibleForTesting
  AmazonS3 getClient() {
    return AwsS3ClientFactory.getS3Client(configs);
  }

  @Override
  public String getStreamName() {
    return streamName;
  }

  @Override
  public boolean isDataExportedSizeThresholdLimitReached() {
    // This uploader never reports that a size limit has been reached.
    return false;
  }

  /**
   * Based on the configs, decide where to store the files: a) if a cluster id is set, then
   * <code>cdx/KEY_PREFIX/ALTUS_CLUSTER_NAME:CM_ID/timestamp/CLUSTER_ID/SERVICE_ID</code>, where
   * the key prefix includes the CDH major version; b) else
   * <code>cdx/KEY_PREFIX/ALTUS_CLUSTER_NAME:CM_ID/timestamp</code>
   */
  @VisibleForTesting
  public String getKeyName() {
    String keyName = "cdx/";
    String ts = getCurrTimeStamp();
    // A null cluster name becomes an empty string, so the segment reads ":" plus the CM id rather
    // than "null:" plus the CM id.
    String altusClusterName = StringUtils.defaultString(configs.getAltusClusterName());
    // Without a cluster id, the prefix gets no version and the key ends at the timestamp segment.
    if (configs.getClusterId() == null) {
      keyName += Paths.get(S3Util.getKeyPrefix(getStreamName(), null),
          altusClusterName + ":" + configs.getCmId(), ts);
    } else {
      // The first part of the configured version is combined with "CDH" to form the version passed
      // to the key prefix.
      String major = configs.getVersion().getNthPart(0).toString();
      // Paths.get joins the segments with the file-system separator, adding cluster and service
      // ids after the timestamp.
      keyName += Paths.get(S3Util.getKeyPrefix(getStreamName(), "CDH" + major),
          altusClusterName + ":" + configs.getCmId(), ts, configs.getClusterId(),
          configs.getServiceId());
    }
    return keyName;
  }

  @VisibleForTesting
  String getCurrTimeStamp() {
    return CdxBulkExporter.FORMATTER.print(Instant.now().getMillis());
  }

  @Override
  public String toString() {
    return String.format("%s(%s)", getClass().getSimpleName(), configs.getS3BucketName());
  }

}
