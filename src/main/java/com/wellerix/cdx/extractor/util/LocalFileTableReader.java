/*
 * Collects the database and table pairs that LocalFileTableWriter leaves under the data
 * directory's UsedTablesStore. load reads every file whose name starts with the shared
 * UsedDbTables prefix into a map from database to table set, and remembers those files.
 * clearLoaded deletes the remembered files once their tables have been exported.
 * hasTablesToExtract looks at the directory, not at the map.
 */
package com.wellerix.cdx.extractor.util;

import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LocalFileTableReader reads generated data from the
 * LocalFileTableWriter, assuming they have the same config (same data dir).
 */
public class LocalFileTableReader {

  private static final Logger LOG = LoggerFactory.getLogger(LocalFileTableReader.class);

  private static String USED_DB_TABLES_PREFIX = LocalFileTableWriter.USED_DB_TABLES_PREFIX;

  /**
   * Grows across load calls and is never cleared; reloading the same file adds nothing because the
   * sets drop duplicates.
   */
  private final Map<String, Set<String>> dbMap = Maps.newHashMap();

  private final File stateStore;

  private final Set<File> loadedFiles = Sets.newHashSet();

  public LocalFileTableReader(CdhExtractorOptions options) {
    stateStore = new File(options.getDataDir(), "UsedTablesStore");
    if (!stateStore.isDirectory() && !stateStore.mkdirs()) {
      throw new RuntimeException("Failed to create used table state store directory: "
          + stateStore.getAbsolutePath());
    }
  }

  /**
   * A read-only view over the live map, so it shows later loads; the inner sets are not wrapped.
   */
  public Map<String, Set<String>> getDbMap() {
    return Collections.unmodifiableMap(dbMap);
  }

  private FilenameFilter getUsedDbTablesReaderFilter() {
    return new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.startsWith(USED_DB_TABLES_PREFIX);
      }
    };
  }

  private void load(File f) {
    try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // A line "sales:orders" gives db "sales" and table "orders". In "a:b:c" the "c" is
        // ignored. A line without a colon throws ArrayIndexOutOfBoundsException, which this catch
        // does not handle.
        String[] tokens = line.split(":");
        String db = tokens[0];
        String table = tokens[1];
        if (dbMap.containsKey(db)) {
          dbMap.get(db).add(table);
        } else {
          dbMap.put(db, Sets.newHashSet(table));
        }
      }
    } catch (IOException e) {
      LOG.info("Failed to load file " + f.toString());
      throw new RuntimeException(e);
    }
  }

  public void load() {
    FilenameFilter filenameFilter = getUsedDbTablesReaderFilter();
    // listFiles returns null when the directory cannot be listed, which is treated as nothing to
    // load.
    File[] filesToLoad = stateStore.listFiles(filenameFilter);
    if (filesToLoad != null) {
      for (File f : filesToLoad) {
        load(f);
      }
      // Recorded only after every file has loaded, so a failure part-way leaves entries in dbMap
      // but marks none of the files for deletion.
      loadedFiles.addAll(Arrays.asList(filesToLoad));
    }
  }

  /**
   * Checks for matching files on disk, not for entries in dbMap.
   */
  public boolean hasTablesToExtract() {
    FilenameFilter filenameFilter = getUsedDbTablesReaderFilter();
    return ArrayUtils.isNotEmpty(stateStore.listFiles(filenameFilter));
  }

  /**
   * Stops at the first failed delete. The remaining files stay in loadedFiles; one already deleted
   * by an earlier call counts as deleted.
   */
  public void clearLoaded() {
    for (File f : loadedFiles) {
      if (!f.delete() && f.exists()) {
        LOG.info("Failed to delete {} after exporting", f.toString());
        throw new RuntimeException("Failed to delete file");
      }
    }
    loadedFiles.clear();
  }
}
