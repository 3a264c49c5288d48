/*
 * Pulls entities from files that an S3 downloader fetches one at a time to a single local path,
 * reading each file through a JSON reader until it runs dry. poll drains the current reader, then
 * asks the downloader for the next file, and stops only when no file is left. Files that cannot be
 * read are handed back to the downloader through error(), while commit and rollback are forwarded
 * to it so it can archive or restore the files already consumed. Every download overwrites the
 * same local file, so the reader over it is closed first.
 */
package com.wellerix.cdx.client.impl.bulk;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.metrics.AwsSdkMetrics;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.wellerix.cdx.client.AwsS3ClientFactory;
import com.wellerix.cdx.client.CdxImporter;
import com.wellerix.cdx.client.CdxImporterConfigConstants;
import com.wellerix.cdx.client.impl.bulk.download.FileSystemDownloader;
import com.wellerix.cdx.client.impl.bulk.download.S3Downloader;
import com.wellerix.cdx.client.impl.bulk.reader.JsonReader;
import com.wellerix.cdx.client.impl.bulk.reader.RecordReader;
import com.wellerix.cdx.extractor.model.Entity;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdxBulkImporter implements CdxImporter {
  private static final Logger LOG = LoggerFactory.getLogger(CdxBulkImporter.class);
  private static final String UNREGISTER_AWS_METRICS = "aws.metrics.unregister";
  private File localFile = null;
  private FileSystemDownloader downloader = null;
  private RecordReader reader = null;
  private CompressionType compressionType;
  private String streamName;

  /**
   * setupLocalFile must run first because it fills streamName, which the S3 downloader below uses
   * to pick its key prefix. A missing key, secret or bucket fails with NullPointerException.
   */
  public CdxBulkImporter(Properties props, List<String> streams) {
    setupLocalFile(props, streams);

    String awsKey = props.getProperty(CdxImporterConfigConstants.AWS_KEY);
    String awsSecret = props.getProperty(CdxImporterConfigConstants.AWS_SECRET);
    Preconditions.checkNotNull(awsKey);
    Preconditions.checkNotNull(awsSecret);
    BasicAWSCredentials credentials = new BasicAWSCredentials(awsKey, awsSecret);
    AmazonS3 client = getS3Client(credentials, props);
    String bucketName = props.getProperty(CdxImporterConfigConstants.S3_BUCKET_NAME);
    Preconditions.checkNotNull(bucketName);
    // Any value other than a case-insensitive "true", including the default, turns retention off,
    // so committed files are deleted rather than archived.
    String retain_done_str = props.getProperty(CdxImporterConfigConstants.RETAIN_DONE, "false");
    downloader = new S3Downloader(client, bucketName, streamName, Boolean.valueOf(retain_done_str));
  }

  /**
   * Requires exactly one stream. With tmpDir "/tmp" and stream "s", the file is
   * "/tmp/s3_download/s". The compression name must match a constant exactly, so a missing or
   * lower-case value fails the contains check with IllegalArgumentException.
   */
  private void setupLocalFile(Properties props, List<String> streams) {
    Preconditions.checkArgument(streams.size() == 1);
    streamName = streams.get(0);

    String tmpDir = props.getProperty(CdxImporterConfigConstants.IMPORTER_TMP_DIR);
    Preconditions.checkNotNull(tmpDir);
    Preconditions.checkArgument(!tmpDir.isEmpty());
    String localFilePath = tmpDir + "/s3_download/" + streamName;
    localFile = new File(localFilePath);

    String compressionStr = props.getProperty(CdxImporterConfigConstants.COMPRESSION_TYPE);
    Preconditions.checkArgument(CompressionType.contains(compressionStr));
    compressionType = CompressionType.valueOf(compressionStr);
  }

  /**
   * streamName stays null here and compression is fixed to NONE.
   */
  @VisibleForTesting
  public CdxBulkImporter(FileSystemDownloader downloader, String localFilePath) {
    this.localFile = new File(localFilePath);
    this.downloader = downloader;
    this.compressionType = CompressionType.NONE;
  }

  @VisibleForTesting
  public JsonReader createReader() throws IOException {
    return new JsonReader(localFile, compressionType);
  }

  /**
   * Still validates the stream, temp dir and compression, but skips credentials and S3 setup.
   */
  @VisibleForTesting
  public CdxBulkImporter(FileSystemDownloader downloader, Properties props, List<String> streams) {
    setupLocalFile(props, streams);
    this.downloader = downloader;
  }

  private AmazonS3 getS3Client(AWSCredentials credentials, Properties props) {
    AmazonS3Client amazonS3Client = new AmazonS3Client(credentials);
    // Unregistering is the default, and only an explicit value other than "true" keeps the AWS SDK
    // metrics MBean registered.
    if (Boolean.valueOf(props.getProperty(UNREGISTER_AWS_METRICS, "true"))) {
      LOG.debug("Unregistering AwsSdkMetrics.");
      AwsSdkMetrics.unregisterMetricAdminMBean();
    }
    return AwsS3ClientFactory.withEndpoint(amazonS3Client,
        props.getProperty(CdxImporterConfigConstants.S3_ENDPOINT));
  }

  /**
   * Returns false only when the downloader finds no more keys. If the new file cannot be opened,
   * it is moved to error and reader stays null, yet true is returned so poll moves on to the next
   * file.
   */
  private boolean downloadNext() throws IOException {
    // clean-up
    IOUtils.closeQuietly(reader);
    reader = null;

    if (!downloader.download(localFile)) {
      return false;
    }
    try {
      reader = createReader();
    } catch (Exception e) {
      LOG.info("Error reading file: {}", e);
      downloader.error();
    }
    return true;
  }

  /**
   * A null reader, before the first download or after a failed open, counts as an empty file.
   */
  private Optional<Entity> readNextRecord() {
    if (reader == null) {
      return Optional.absent();
    }
    return reader.readRecord();
  }

  @Override
  public Optional<Entity> poll(long timeout) throws IOException {
    // continue inside a do-while jumps to the condition, so an empty result triggers downloadNext.
    // Trace: on the first call the reader is null, giving absent, so file A is downloaded and its
    // reader opened, and the next pass returns A's first record. A read error moves the current
    // file to error and also falls through to the next download. Exceptions thrown by the download
    // itself are outside the try and leave poll.
    do {
      try {
        Optional<Entity> rec = readNextRecord();
        if (!rec.isPresent()) {
          continue;
        }
        return rec;
      } catch (Exception e) {
        LOG.info("Error reading file: {}", e);
        downloader.error();
      }
    } while (downloadNext());
    return Optional.absent();
  }

  @Override
  public void commit() {
    downloader.commit();
  }

  @Override
  public void rollback() {
    // Closing the reader drops the rest of the current file, and the next poll starts from a fresh
    // listing that again holds the restored files.
    downloader.rollback();
    IOUtils.closeQuietly(reader);
    reader = null;
  }

  @Override
  public void close() {
    // Closing the downloader commits its pending files, so closing without a rollback keeps the
    // progress made so far.
    IOUtils.closeQuietly(reader);
    IOUtils.closeQuietly(downloader);
  }
}
