/*
 * Stores records that are already files. persist moves each given file into the storage directory
 * under a new timestamped name that carries the store's prefix. export lists the matching files
 * there and orders them oldest first. StoreUtils then keeps the files within the lookback period
 * and discards the others. Each kept file goes to every subscriber and is deleted only when no
 * subscriber failed, so files left behind are tried again by the next export.
 */
package com.wellerix.cdx.client.impl.bulk.store;

import com.wellerix.cdx.client.ExporterConfig;
import com.wellerix.cdx.client.impl.bulk.upload.FileUploader;
import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple store. The actual file that needs to be exported will be persisted
 * here.
 * 
 */

public class SimpleFileRecordStore implements RecordStore<File> {
  private static final Logger LOG =
          LoggerFactory.getLogger(SimpleFileRecordStore.class);
  private final Collection<FileUploader> subscribers;
  private final String streamName;
  private final ExporterConfig configs;
  private final String filePrefix;
  private final FilenameFilter filenameFilter;
  private final ReentrantLock storeLock;
  /**
   * Set by close and checked only by persist, so export still runs after close.
   */
  private boolean isClosed;

  private static final TelemetryPublisherCountersMap tpCounters =
          TelemetryPublisherCountersMap.getInstance();

  /**
   * Creates the storage directory if it is missing; the mkdirs result is ignored, so an existing
   * directory is accepted.
   */
  public SimpleFileRecordStore(String streamName, ExporterConfig configs, ReentrantLock storeLock) {
    this.storeLock = storeLock;
    this.streamName = streamName;
    this.subscribers = Sets.newHashSet();
    this.configs = configs;
    this.filePrefix = streamName + "-" + RecordStoreUtils.getFilePrefix(configs);
    this.filenameFilter = RecordStoreUtils.makePrefixFilter(filePrefix);
    new File(configs.getStorageDirectory()).mkdirs();
    isClosed = false;
  }

  @Override
  public synchronized void close() throws IOException {
    isClosed = true;
  }

  /**
   * Synchronized with close, so a persist that has passed the closed check finishes before close
   * returns. The caller's file is moved, not copied, and no longer exists at its old path
   * afterwards. ATOMIC_MOVE throws IOException where the filesystem cannot move atomically, for
   * example across file systems, and that exception is rethrown unchecked.
   */
  @Override
  public synchronized void persist(File record) {
    Preconditions.checkState(!isClosed, "The store is now closed");
    Preconditions.checkArgument(record.isFile());
    Preconditions.checkArgument(record.exists());
    File newFile = RecordStoreUtils.getNewFile(configs, filePrefix);
    try {
      Files.move(record.toPath(), newFile.toPath(),
          StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      LOG.error("Error while persisting " + record.toString(), e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void addSubscriber(FileUploader exporter) {
    this.subscribers.add(exporter);
  }

  @Override
  public void export() {
    File dir = new File(configs.getStorageDirectory());
    // The directory itself is the queue. Any matching file present is a candidate, and no
    // in-memory list is kept. A directory that cannot be listed gives no files.
    File[] filesToExport = MoreObjects.firstNonNull(dir.listFiles(filenameFilter), new File[0]);
    // Counts uploads per subscriber, not per file: three files sent to two subscribers give six.
    int exportSuccessCount = 0;
    // The listing is taken before the lock, so a file persisted after it waits for the next
    // export.
    storeLock.lock();
    try {

      // Sort files, from oldest to newest
      Set<File> sortedFilesToExport =
              Arrays.stream(filesToExport).collect(Collectors.toCollection(() -> new TreeSet<>(new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                  // Ties on modification time are broken by path, so two files with the same time
                  // both stay in the TreeSet instead of one being dropped as a duplicate.
                  if (o1.lastModified() == o2.lastModified())
                    return o1.toString().compareTo(o2.toString());
                  return Long.compare(o1.lastModified(), o2.lastModified());
                }
              })));

      LOG.debug("There are {} potential files to export.",
              sortedFilesToExport.size());

      Set<File> validFilesToExport =
              StoreUtils.getValidFilesAndDiscardInvalidFile(sortedFilesToExport,
                      Instant.now(), configs.getMaxlookbackPeriod(),
                      configs.getDiscardDirectoryRoot());

      LOG.debug("There are {} valid files to be exported.",
              validFilesToExport.size());

      for (File f : validFilesToExport) {
        LOG.debug("Now exporting " + f.toString());
        boolean failedAtLeastOne = false;
        for (FileUploader exporter : subscribers) {
          try {

            // A subscriber over its hourly size limit counts as a failure, so the file stays for a
            // later run. The other subscribers still receive it now and will receive it again on
            // that retry.
            if (exporter.isDataExportedSizeThresholdLimitReached()) {
              LOG.warn("Exporter reached the export limit {}. The export will be paused until next hour. The file {} will not be exported.",
                      tpCounters.getDataSizeBean().getDataExportThresholdPerHour(),
                      f.getAbsolutePath());
              failedAtLeastOne = true;
            } else {
              LOG.debug("Exporting {} to {}", f.toString(), exporter);
              exporter.export(f.toString());
              exportSuccessCount++;
              tpCounters.get(streamName).incrementExportSuccessCount();
            }
          } catch (Exception e) {
            LOG.warn("Export failed", e);
            // If the file to be exported is not found, we should move on without tracking it
            if (!(e.getCause() instanceof FileNotFoundException)) {
              failedAtLeastOne = true;
              tpCounters.get(streamName).incrementExportFailCount();
            }
          }
        }
        // Errors caused by FileNotFoundException do not count, so a file whose only errors were of
        // that kind is still deleted. A failed delete stops the rest of this export with an
        // exception, and the lock is released by the finally block.
        if (!failedAtLeastOne) {
          if (!f.delete()) {
            LOG.error("Failed to delete {} after exporting", f.toString());
            throw new RuntimeException("Failed to delete file");
          } else {
            LOG.debug("Successfully exported " + f.toString());
          }
        }
      }

      // remove any discarded files older than the max retention period
      StoreUtils.deleteDiscardedFilesExceedingMaxRetentionPeriod(
              configs.getMaxRetentionPeriodForDiscardedFiles(),
              configs.getDiscardDirectoryRoot(), filenameFilter);
    } finally {
      storeLock.unlock();
    }
    LOG.info("Exported {} files for stream {}", exportSuccessCount, streamName);
  }

  /**
   * Returns a copy, so callers cannot change the subscriber set through it.
   */
  @Override
  public Collection<FileUploader> getAllSubscribers() {
    return ImmutableSet.copyOf(subscribers);
  }

  public String getStreamName() {
    return streamName;
  }
}
