/*
 * Hands out objects under the cdx/ area of one bucket one at a time and tracks each through key
 * prefixes: cdx/ while pending, uncommitted/ once consumed, done/ or deletion on commit, and
 * error/ when unreadable. Keys come from a cached, paged listing that is re-listed when exhausted,
 * so objects added later are picked up on a later pass. A key moves to uncommitted/ only when the
 * next key is requested. Construction and rollback move everything under uncommitted/ back to cdx/
 * so it is served again.
 */
package com.wellerix.cdx.client.impl.bulk.download;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.wellerix.cdx.extractor.util.S3Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Downloader implements FileSystemDownloader {
  /**
   * Each area prefix is joined with keyPrefix. Handed-out keys still carry cdx/, which is stripped
   * before another area is put in its place, so cdx/p/f becomes uncommitted/p/f.
   */
  static final String CDX = "cdx/";
  static final String UNCOMMITTED = "uncommitted/";
  static final String DONE = "done/";
  static final String ERROR = "error/";
  private static final Logger LOG = LoggerFactory.getLogger(S3Downloader.class);
  private final String bucket;
  private final AmazonS3 client;
  private final String keyPrefix;
  /**
   * Full key of the object last downloaded; it stays under cdx/ until the next getNextKey call or
   * error().
   */
  private String currentKey;
  private ObjectListing objectListing;
  private List<S3ObjectSummary> objectSummaries;
  /**
   * Position in objectSummaries of the next key to hand out.
   */
  private int summaryIndex = 0;
  /**
   * Full uncommitted/ keys moved since the last commit or rollback.
   */
  private List<String> uncommittedKeys;
  private final boolean retain_done;

  public S3Downloader(AmazonS3 client, String bucket, String streamName, boolean retain_done) {
    this.bucket = bucket;
    this.client = client;
    this.keyPrefix = keyPrefixFromStreamNameVersion(streamName);
    this.objectListing = null;
    this.objectSummaries = null;
    this.uncommittedKeys = Lists.newArrayList();
    this.retain_done = retain_done;
    this.currentKey = null;
    // Moves any objects already under uncommitted/ at construction back to cdx/ so they are
    // downloaded again.
    recoverUncommitted();
  }

  private String keyPrefixFromStreamNameVersion(String streamName) {
    // Use CDH5 keys.
    return S3Util.getKeyPrefix(streamName, "CDH5");
  }

  /**
   * Returns false when no key is listed, leaving currentKey null; by then the key before it has
   * already been moved to uncommitted/. IO errors are rethrown as RuntimeException.
   */
  @Override
  public boolean download(File localFile){
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      currentKey = getNextKey();
      if (currentKey == null) {
        // polled everything in this prefix
        LOG.info("Nothing more to download from S3://{} topic: {}",
            bucket, CDX+keyPrefix);
        return false;
      }
      LOG.info("Downloading from S3://{}/{}", bucket, currentKey);
      S3Object s3Object = client.getObject(bucket, currentKey);
      inputStream = getObjectContent(s3Object);
      outputStream = saveStream(localFile, inputStream);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      IOUtils.closeQuietly(inputStream);
      IOUtils.closeQuietly(outputStream);
    }
    return true;
  }

  @VisibleForTesting
  public InputStream getObjectContent(S3Object s3Object) {
    return s3Object.getObjectContent();
  }

  /**
   * Creates missing parent directories and overwrites any existing file. The stream is returned
   * open so the finally block in download closes it; on a copy failure it is closed here and the
   * exception rethrown.
   */
  @VisibleForTesting
  public OutputStream saveStream(File f, InputStream inputStream) throws IOException {
    if (!f.exists()) {
      FileUtils.forceMkdir(f.getParentFile());
      f.createNewFile();
    }

    OutputStream outputStream = new FileOutputStream(f);
    try {
      IOUtils.copy(inputStream, outputStream);
    } catch (IOException e) {
      IOUtils.closeQuietly(outputStream);
      throw e;
    }
    return outputStream;
  }

  @VisibleForTesting
  public String getNextKey() {
    if (currentKey != null) {
      moveKeyToUncommitted(getKeyWithoutPrefix(currentKey, CDX));
    }
    updateObjectSummaries();
    return getKeyAndUpdateSummaryIndex();
  }

  private String getKeyWithoutPrefix(String currentKey, String prefix) {
    return StringUtils.removeStart(currentKey, prefix);
  }

  @VisibleForTesting
  public String getKeyAndUpdateSummaryIndex() {
    if (objectSummaries.isEmpty()) return null;

    String key = objectSummaries.get(summaryIndex).getKey();
    incrSummaryIndex();
    return key;
  }

  @VisibleForTesting
  public void incrSummaryIndex() {
    ++summaryIndex;
  }

  @VisibleForTesting
  public void updateObjectSummaries() {
    // Update iterators
    if (objectSummaries != null && summaryIndex >= objectSummaries.size()) {
      if (objectListing.isTruncated()) {
        // retrieve next batch
        objectListing = client.listNextBatchOfObjects(objectListing);
        objectSummaries = null;
      } else {
        // nothing more left, refresh
        objectListing = null;
        objectSummaries = null;
      }
    }

    if (objectListing == null) {
      objectListing = client.listObjects(bucket, CDX+keyPrefix);
    }

    if (objectSummaries == null) {
      objectSummaries = objectListing.getObjectSummaries();
      summaryIndex = 0;
    }
  }

  @VisibleForTesting
  public void moveKeyToUncommitted(String srcKey) {
    uncommittedKeys.add(UNCOMMITTED+srcKey);
    moveObject(CDX+srcKey, UNCOMMITTED+srcKey);
  }

  @VisibleForTesting
  public void moveKeyToError(String srcKey) {
    LOG.info("Error reading contents from key: {}. Moving it to: {}", CDX+srcKey, ERROR+srcKey);
    moveObject(CDX+srcKey, ERROR+srcKey);
  }

  @VisibleForTesting
  public void moveObject(String srcKey, String destKey) {
    client.copyObject(bucket, srcKey, bucket, destKey);
    client.deleteObject(bucket, srcKey);
  }

  @VisibleForTesting
  public List<String> getAllKeysAtPrefix(String prefix) {
    List<String> keys = Lists.newArrayList();
    ObjectListing listing = client.listObjects(bucket, prefix);
    if (listing == null) {
      return keys;
    }
    List<S3ObjectSummary> summaries = listing.getObjectSummaries();
    while (!summaries.isEmpty()) {
      for (S3ObjectSummary summary : summaries) {
        keys.add(summary.getKey());
      }

      if (!listing.isTruncated()) {
        break;
      }
      listing = client.listNextBatchOfObjects(listing);
      summaries = listing.getObjectSummaries();
    }

    return keys;
  }

  @VisibleForTesting
  public void recoverUncommitted() {
    // bring the uncommitted content back
    String uncommittedPrefix = UNCOMMITTED + keyPrefix;
    List<String> keys = getAllKeysAtPrefix(uncommittedPrefix);
    for (String key : keys) {
      // move back to primary folder,
      // so that the object is downloaded again
      moveObject(key, CDX + getKeyWithoutPrefix(key, UNCOMMITTED));
    }
  }

  @Override
  public String toString() {
    return String.format("%s(%s, %s)", getClass().getSimpleName(), bucket, currentKey);
  }

  @Override
  public void commit() {

    // Archive or delete all uncommitted keys.
    for (String key : uncommittedKeys) {
      if (retain_done) {
        moveObject(key, DONE + getKeyWithoutPrefix(key, UNCOMMITTED));
      } else {
        client.deleteObject(bucket, key);
      }
    }
    uncommittedKeys.clear();
  }

  @Override
  public void rollback() {
    recoverUncommitted();
    uncommittedKeys.clear();
    objectListing = null;
    objectSummaries = null;
    this.summaryIndex = 0;
    this.currentKey = null;
  }

  @Override
  public void error() {
    moveKeyToError(getKeyWithoutPrefix(currentKey, CDX));
    currentKey = null;
  }

  @Override
  public void close() {
    commit();
  }
}
