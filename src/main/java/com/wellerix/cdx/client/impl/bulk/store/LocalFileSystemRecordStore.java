package com.wellerix.cdx.client.impl.bulk.store;

import com.wellerix.cdx.client.ExporterConfig;
import com.wellerix.cdx.client.impl.bulk.store.writer.JsonWriter;
import com.wellerix.cdx.client.impl.bulk.store.writer.RecordWriter;
import com.wellerix.cdx.client.impl.bulk.upload.FileUploader;
import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.avro.specific.SpecificRecordBase;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Record store which serializes records into local files and exports the
 * completed files to its subscribers.
 */
public class LocalFileSystemRecordStore<T> implements RecordStore<T> {
  private static final Logger LOG =
          LoggerFactory.getLogger(LocalFileSystemRecordStore.class);

  private final Collection<FileUploader> subscribers;
  private final ObjectMapper mapper;
  private final ReentrantLock storeLock;
  // existing files that are available for export
  private Set<File> completedFiles;
  // The file prefix. the finished file will look like stream-path-timestamp
  private final String filePrefix;
  // The current open file
  private File currentFile;
  // The writer of the current open file
  private RecordWriter<T> writer;
  /**
   * Guards only currentFile and writer. The upload of completedFiles is guarded by storeLock,
   * which is shared with other stores of the same stream and service.
   */
  private final Lock currentFileLock = new ReentrantLock();
  // BEFORE Closing this store, the following semantics should be respected:
  // 1. No more data can be written to this store
  // 2. No more export can be issued either
  // This can be achieved by closing any parent components owning it (such as
  // BulkExporter.
  private boolean isClosed;
  private final String streamName;
  private ExporterConfig configs;

  private static final TelemetryPublisherCountersMap tpCounters =
          TelemetryPublisherCountersMap.getInstance();

  public LocalFileSystemRecordStore(String streamName, ExporterConfig configs,
                                    ReentrantLock storeLock) {
    super();
    this.storeLock = storeLock;
    this.streamName = streamName;
    this.configs = configs;
    this.subscribers = Sets.newHashSet();
    // Concurrent: rollOver adds under currentFileLock while export reads and removes under storeLock.
    this.completedFiles = Sets.newConcurrentHashSet();
    isClosed = false;
    filePrefix = streamName + "-" + RecordStoreUtils.getFilePrefix(configs);
    currentFile = RecordStoreUtils.getNewFile(configs, filePrefix);
    // Matching files already present in the storage directory are queued for export at startup.
    completedFiles.addAll(findExistingFiles());
    mapper = new ObjectMapper();
    // Joda types are supported, and Avro objects are serialized without their
    // schema field; beware that schema changes must be backwards (value-wise)
    // compatible or export will FAIL
    mapper.registerModule(new JodaModule());
    mapper.addMixInAnnotations(SpecificRecordBase.class, JsonUtil2.AvroNoSchemaFieldMixIn.class);
  }

  /**
   * Return existing files
   */
  private Collection<File> findExistingFiles() {
    FilenameFilter filter = RecordStoreUtils.makePrefixFilter(filePrefix);
    File dir = new File(configs.getStorageDirectory());
    // mkdirs returns true only when it just created the directory, which is then empty. Otherwise
    // the directory is listed, and a null listing yields no files.
    if (!dir.mkdirs()) {
      File[] files = dir.listFiles(filter);
      if (files != null) {
        return Arrays.asList(files);
      }
    }
    return Collections.emptyList();
  }

  @Override
  public void persist(T record) {
    Preconditions.checkState(!isClosed, "The store is now closed");
    currentFileLock.lock();
    try {
      // Size is checked before the write, so a file can exceed the limit by one record. With max
      // 1000 and a file at 990, a 50-byte record makes 1040, and the next persist rolls. A zero or
      // negative max disables size rolling.
      if (overSized()) {
        rollOver();
      }
      getCurrentWriter().writeRecord(record);
    } finally {
      currentFileLock.unlock();
    }
  }

  private boolean overSized() {
    long maxFileSize = configs.getMaxFileSize();
    return maxFileSize > 0 && currentFile.length() > maxFileSize;
  }

  private RecordWriter<T> getCurrentWriter() {
    // The writer is created only on the first record after a roll. rollOver does nothing while
    // writer is null, so a quiet period adds no file to the queue.
    if (writer == null) {
      Preconditions.checkNotNull(currentFile);
      switch (configs.getFileFormat()) {
        case JSON:
          writer =
                  new JsonWriter<T>(mapper, currentFile, configs.getCompressionType());
          break;
        default:
          throw new IllegalArgumentException("Invalid format " +
                  configs.getFileFormat().name());
      }
    }
    return writer;
  }

  @Override
  public void addSubscriber(FileUploader uploader) {
    subscribers.add(uploader);
  }

  /**
   * Rolls over the current file and uploads all completed files to every
   * subscriber.
   */
  @Override
  public void export() {
    // Roll first, under the file lock only, so the file being written becomes exportable. persist
    // can then go on into the new file while the upload below holds storeLock.
    currentFileLock.lock();
    try {
      rollOver();
    } finally {
      currentFileLock.unlock();
    }

    storeLock.lock();
    try {
      if (completedFiles.size() == 0) {
        LOG.debug("No {}-* files to export in {}", filePrefix,
                configs.getStorageDirectory());
        return;
      }

      LOG.debug(String.format("Exporting %d files from %s for stream %s",
              completedFiles.size(), configs.getStorageDirectory(),
              streamName));
      Set<File> succeeded = Sets.newHashSet();
      Set<File> failed = Sets.newHashSet();
      Instant now = Instant.now();

      // Only the files returned here are uploaded this round. Anything not uploaded stays in
      // completedFiles.
      Set<File> filesToExport =
              StoreUtils.getValidFilesAndDiscardInvalidFile(completedFiles,
                      now, configs.getMaxlookbackPeriod(),
                      configs.getDiscardDirectoryRoot());

      for (File file : filesToExport) {
        boolean failedAtLeastOne = false;
        for (FileUploader exporter : subscribers) {
          try {

            // When an uploader has hit its size limit, the file counts as failed and stays queued
            // for the next export.
            if (exporter.isDataExportedSizeThresholdLimitReached()) {
              LOG.warn("Exporter reached the export limit {}. The export will be paused until next hour. The file {} will not be exported.",
                      tpCounters.getDataSizeBean().getDataExportThresholdPerHour(),
                      file.getAbsolutePath());
              failedAtLeastOne = true;
              failed.add(file);
              continue;
            }

            LOG.debug("Exporting {} to {}", file.toString(), exporter);
            exporter.export(file.toString());
            tpCounters.get(streamName).incrementExportSuccessCount();

          } catch (Exception e) {
            LOG.warn("Export failed", e);
            // If the file to be exported is not found, we should move on without tracking it
            if (!(e.getCause() instanceof FileNotFoundException)) {
              failed.add(file);
              failedAtLeastOne = true;
              tpCounters.get(streamName).incrementExportFailCount();
            }
          }
        }
        // A file is done only when every subscriber took it. After a partial failure it is sent to
        // all subscribers again next time, including those that already got it. With no
        // subscribers, every file counts as succeeded.
        if (!failedAtLeastOne) {
          // Export to all subscribers succeeded.
          succeeded.add(file);
        }
      }

      if (configs.getRemoveUploaded()) {
        for (File file : succeeded) {
          LOG.debug("Deleting {}", file.toString());
          file.delete();
        }
      }
      // Successful files leave the queue even when removeUploaded is false, so this store does not
      // upload them again.
      completedFiles.removeAll(succeeded);

      // remove any discarded files older than the max retention period
      StoreUtils.deleteDiscardedFilesExceedingMaxRetentionPeriod(
              configs.getMaxRetentionPeriodForDiscardedFiles(),
              configs.getDiscardDirectoryRoot(),
              RecordStoreUtils.makePrefixFilter(filePrefix));

    } finally {
      storeLock.unlock();
    }
    LOG.info("Exporting finished for {}", streamName);
  }

  private void rollOver() {
    if (writer != null) {
      try {
        writer.close();
      } catch (Exception e) {
        Throwables.propagate(e);
      } finally {
        // A writer that failed to close is not queued; the next record starts the file anew.
        writer = null;
      }
      if (currentFile.exists()) { // calling close on a file which doesn't exist
        // is a no-op and doesn't throw an error
        completedFiles.add(currentFile);
      }
      currentFile = RecordStoreUtils.getNewFile(configs, filePrefix);
    }
  }

  /**
   * This method MUST always return all subscribers, regardless of state.
   */
  @Override
  public Collection<FileUploader> getAllSubscribers() {
    // Returns a copy, so callers cannot change the subscriber set.
    return ImmutableSet.copyOf(subscribers);
  }

  public Set<File> getCompletedFiles() {
    return ImmutableSet.copyOf(completedFiles);
  }

  @Override
  public void close() throws IOException {
    // Close queues the open file but uploads nothing. A later export is needed to send it.
    isClosed = true;
    currentFileLock.lock();
    try {
      // flushes/closes any opened file
      rollOver();
    } finally {
      currentFileLock.unlock();
    }
  }

  public String getStreamName() {
    return streamName;
  }

  @VisibleForTesting
  ObjectMapper getObjectMapper() {
    return mapper;
  }

}
