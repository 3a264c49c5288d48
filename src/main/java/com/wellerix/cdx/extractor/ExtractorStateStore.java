/*
 * Persists small state objects as JSON files, one per key, under an extractorState directory in
 * the data dir. Reads return null on a missing or unreadable file, and writes and deletes only log
 * their failures, so callers see no I/O exceptions after construction.
 */
package com.wellerix.cdx.extractor;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExtractorStateStore {
  private static final Logger LOG = LoggerFactory.getLogger(ExtractorStateStore.class);

  private final File stateStore;
  private final ObjectMapper mapper = new ObjectMapper();

  @Autowired
  public ExtractorStateStore(CdhExtractorOptions options) throws IOException {
    // Ignoring unknown properties lets files containing fields the target type lacks still load.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    stateStore = new File(options.getDataDir(), "extractorState");
    if (!stateStore.isDirectory() && !stateStore.mkdirs()) {
      throw new IOException("Failed to create extractor state store directory: "
          + stateStore.getAbsolutePath());
    }
  }

  public <T extends Object> T load(Class<T> type, String... key) {
    File state = getPath(key);
    if (!state.isFile()) {
      return null;
    }
    try {
      return mapper.readValue(state, type);
    } catch (IOException ioe) {
      LOG.warn("Error loading extractor state (path: {}, type: {}.", state.getAbsolutePath(),
          type.getName());
      LOG.warn("Stack trace:", ioe);
      return null;
    }
  }

  public void save(Object data, String... key) {
    File temp = null;
    File state = getPath(key);

    try {
      // Writing to a temp file in the same directory first means a failed write leaves the
      // existing state file as it was. The rename then moves the finished file into place.
      temp = File.createTempFile(state.getName(), null, stateStore);
      mapper.writeValue(temp, data);
      if (!temp.renameTo(state)) {
        throw new IOException("Cannot rename temp file to destination " + state.getAbsolutePath());
      }
      // The temp file has been moved into place, nothing left to clean up.
      temp = null;
    } catch (IOException ioe) {
      LOG.warn("Error saving extractor state (path: {}, type: {}.", state.getAbsolutePath(),
          data.getClass().getName());
      LOG.warn("Stack trace:", ioe);
    } finally {
      // Runs only when the write or the rename failed, and removes the partly written temp file.
      if (temp != null && !temp.delete()) {
        LOG.debug("Failed to delete temp file {}.", temp.getAbsolutePath());
      }
    }
  }

  public void delete(String... key) {
    File state = getPath(key);
    if (!state.delete()) {
      LOG.debug("Failed to delete state file {}.", state.getAbsolutePath());
    }
  }

  private File getPath(String... key) {
    // The file name is the identity generated from all key parts plus ".json", so the same key
    // parts map to the same file.
    return new File(stateStore, new UtilityIdGenerator().generateStateStoreIdentity(key) + ".json");
  }
}
