package com.wellerix.cdx.extractor.hive.tez;

import com.google.protobuf.MessageLite;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.tez.dag.history.logging.proto.DatePartitionedLogger;
import org.apache.tez.dag.history.logging.proto.ProtoMessageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the proto files of a date-partitioned history folder in order, one date dir after the
 * other, and keeps the position reached in each file of the current dir. A file that grew since
 * it was last read is resumed from its saved position. The offset is kept as
 * {@link QueryDataFileScanner.QueryDataOffset} JSON.
 */
abstract class ProtoFileScanner<T extends MessageLite> implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(ProtoFileScanner.class);

  private final DatePartitionedLogger<T> logger;
  /**
   * A day's dir is left for the next one only once this many seconds of the next UTC day passed,
   * so the last events written to the old day's files are not missed.
   */
  private final int syncWindowSecs;
  private QueryDataFileScanner.QueryDataOffset offset = new QueryDataFileScanner.QueryDataOffset();
  private final Deque<FileStatus> newFiles = new ArrayDeque<>();
  /**
   * Files of the current dir queued since the last fetchNewFiles; each is opened once per fetch, so
   * a file left with a partial record does not loop.
   */
  private final Set<String> queued = new HashSet<>();
  private ProtoMessageReader<T> reader;

  ProtoFileScanner(DatePartitionedLogger<T> logger) {
    this.logger = logger;
    this.syncWindowSecs = logger.getConfig().getInt("tez.history.logging.proto-sync-window-secs", 60);
  }

  public void setOffset(String json) {
    reset(QueryDataFileScanner.toQueryDataOffset(json));
  }

  public void setOffset(LocalDate date) {
    QueryDataFileScanner.QueryDataOffset start = new QueryDataFileScanner.QueryDataOffset();
    start.scanDir = logger.getDirForDate(date);
    reset(start);
  }

  public String getOffset() {
    return offset.toJson();
  }

  /**
   * Looks for files that are new or grew, from the current scan dir onward.
   */
  public boolean fetchNewFiles() throws IOException {
    queued.clear();
    if (newFiles.isEmpty()) {
      loadMore();
    }
    return reader != null || !newFiles.isEmpty();
  }

  /**
   * Returns the next event, or null once every changed file was read.
   */
  T readNext() throws IOException {
    while (true) {
      if (reader == null) {
        if (newFiles.isEmpty()) {
          loadMore();
        }
        FileStatus file = newFiles.poll();
        if (file == null) {
          return null;
        }
        reader = logger.getReader(file.getPath());
        Long saved = offset.offsets.get(file.getPath().getName());
        LOG.debug("Reading {} from {}", file.getPath(), saved);
        if (saved != null) {
          reader.setOffset(saved);
        }
      }
      String name = reader.getFilePath().getName();
      long position = reader.getOffset();
      T event = null;
      try {
        event = reader.readEvent();
      } catch (IOException e) {
        // Tez's reader reads on past the length known at open, so the end of what is written so
        // far, or a record still being written, ends the file for now.
        if (!(e instanceof EOFException)) {
          LOG.warn("Stopped reading {} at {}", reader.getFilePath(), position, e);
        }
      }
      if (event != null) {
        offset.offsets.put(name, reader.getOffset());
        return event;
      }
      offset.offsets.put(name, position);
      closeReader();
    }
  }

  String getCurrentFilePath() {
    return reader == null ? null : reader.getFilePath().toString();
  }

  @Override
  public void close() throws IOException {
    closeReader();
    newFiles.clear();
  }

  private void loadMore() throws IOException {
    while (true) {
      List<FileStatus> changed = logger.scanForChangedFiles(offset.scanDir, offset.offsets);
      if (!changed.isEmpty()) {
        for (FileStatus file : changed) {
          if (queued.add(file.getPath().getName())) {
            newFiles.add(file);
          }
        }
        return;
      }
      LocalDateTime now = logger.getNow();
      if (logger.getDateFromDir(offset.scanDir).equals(now.toLocalDate().minusDays(1))
          && now.toLocalTime().toSecondOfDay() < syncWindowSecs) {
        return;
      }
      String nextDir = logger.getNextDirectory(offset.scanDir);
      if (nextDir == null) {
        return;
      }
      QueryDataFileScanner.QueryDataOffset next = new QueryDataFileScanner.QueryDataOffset();
      next.scanDir = nextDir;
      offset = next;
      queued.clear();
    }
  }

  private void reset(QueryDataFileScanner.QueryDataOffset start) {
    closeReader();
    newFiles.clear();
    queued.clear();
    offset = start;
  }

  private void closeReader() {
    IOUtils.closeQuietly(reader);
    reader = null;
  }
}
