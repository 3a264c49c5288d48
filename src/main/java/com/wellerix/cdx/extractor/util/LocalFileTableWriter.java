/*
 * Appends database and table pairs, one "db:table" line each, to a temp file in the data
 * directory's UsedTablesStore, the directory LocalFileTableReader reads. rollover closes the temp
 * file, renames it to a UsedDbTables_ name the reader picks up, and opens a new temp file; close
 * does the same without opening another. The constructor first renames temp files left behind with
 * the same extractor prefix. One lock guards the writers and currentFile, so addTable, rollover
 * and close can be called from different threads.
 */
package com.wellerix.cdx.extractor.util;

import com.wellerix.cdx.client.util.MD5IdGenerator;
import com.wellerix.cdx.extractor.CdhExtractorOptions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of LocalFileTableWriter, to write used tables,
 * so LocalFileTableReader can read from them.
 * Files currently being written are temp files named with the extractor
 * prefix; on rollover or close they are moved to a permanent name.
 */
public class LocalFileTableWriter implements TableWriter {

  private static final Logger LOG = LoggerFactory.getLogger(LocalFileTableWriter.class);

  static String USED_DB_TABLES_PREFIX = "UsedDbTables";

  private final File usedTablesDir;

  /**
   * The temp file now being written; replaced by each rollover.
   */
  private File currentFile;

  private final Lock currentFileLock = new ReentrantLock();

  private final String extractorStringPrefix;

  private FileWriter fileWriter;

  private BufferedWriter bufferedWriter;

  public LocalFileTableWriter(CdhExtractorOptions options, String extractorString) {
    usedTablesDir = new File(options.getDataDir(), "UsedTablesStore");
    if (!usedTablesDir.isDirectory() && !usedTablesDir.mkdirs()) {
      throw new RuntimeException("Failed to create used table state store directory: "
          + usedTablesDir.getAbsolutePath());
    }

    this.extractorStringPrefix = extractorString;

    // Move leftover tmp files to permanent names
    FilenameFilter filenameFilter = getTempUsedDbTablesFilter();
    // Runs before startNewFile; otherwise the new temp file would match the prefix filter and be
    // renamed as well.
    File[] filesToMove = usedTablesDir.listFiles(filenameFilter);
    if (filesToMove != null) {
      for (File f : filesToMove) {
        moveToPermanant(f);
      }
    }
    startNewFile();
  }

  private void startNewFile() {
    try {
      // With a null suffix the name is the prefix, random characters and ".tmp". A prefix under
      // three characters makes createTempFile throw IllegalArgumentException, which is not caught
      // here.
      currentFile = File.createTempFile(extractorStringPrefix, null, usedTablesDir);
      fileWriter = new FileWriter(currentFile);
      bufferedWriter = new BufferedWriter(fileWriter);
    } catch (IOException e) {
      throw new RuntimeException("Unable to create used tables tmp file");
    }
  }

  private FilenameFilter getTempUsedDbTablesFilter() {
    return new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.startsWith(extractorStringPrefix);
      }
    };
  }

  @Override
  public void addTable(String db, String table) {
    // Null or empty names are dropped silently.
    if (StringUtils.isEmpty(db) || StringUtils.isEmpty(table)) {
      return;
    }
    currentFileLock.lock();
    try {
      // Buffered, so lines reach disk when the writer is closed or the buffer fills, not on each
      // call.
      bufferedWriter.write(db + ":" + table + "\n");
    } catch (Exception e) {
      LOG.info("Unable to write to used tables file");
      throw new RuntimeException(e);
    } finally {
      currentFileLock.unlock();
    }
  }

  private void moveToPermanant(File file) {
    try {
      // The permanent name is UsedDbTables_ followed by an identity generated from the temp file's
      // full path string.
      Path newFilePath = Paths.get(usedTablesDir.getPath(),
          USED_DB_TABLES_PREFIX + "_" + MD5IdGenerator.generateIdentity(file.toString()));
      // An atomic rename, so the reader's prefix filter never matches a partly moved file; if the
      // file system cannot do one, the IOException becomes RuntimeException.
      Files.move(file.toPath(), newFilePath, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      throw new RuntimeException("Unable to rollover the temp file " + file.toString());
    }
  }

  @Override
  public void rollover() {
    currentFileLock.lock();
    try {
      if (bufferedWriter != null) {
        // Closing before the move flushes buffered lines into the file being renamed.
        bufferedWriter.close();
      }
      if (fileWriter != null) {
        fileWriter.close();
      }
      moveToPermanant(currentFile);
      // Opened while the lock is still held, so addTable never reaches the closed writer between
      // the two files.
      startNewFile();
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      currentFileLock.unlock();
    }
  }

  @Override
  public void close() {
    currentFileLock.lock();
    try {
      if (bufferedWriter != null) {
        bufferedWriter.close();
      }
      if (fileWriter != null) {
        fileWriter.close();
      }
      // No new temp file is opened here.
      moveToPermanant(currentFile);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      currentFileLock.unlock();
    }
  }
}
