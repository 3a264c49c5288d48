/*
 * Polls Hive hook query events from a shared scanner and groups them by query id into HiveLogFiles
 * entries. Once a query has both a QUERY_SUBMITTED and a QUERY_COMPLETED event, its events are
 * written to local proto files, the directory is compressed, and the archive is sent through the
 * history exporter. The poller state (scanner offset, exported query ids, last write time) is
 * loaded at the start of each run and saved after each exported query. Pending, partly seen
 * queries live in the map held by the ScannerManager instance rather than in this object. All work
 * inside a run is done as the configured HDFS superuser.
 */
package com.wellerix.cdx.extractor.hive.tez;

import com.wellerix.cdx.extractor.ServiceExtractionTask;
import com.wellerix.cdx.extractor.util.ExtractorUtil;
import com.wellerix.cdx.extractor.util.HdfsFileSystemUtils;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.hooks.proto.HiveHookEvents;
import org.apache.tez.dag.api.TezConfiguration;
import org.apache.tez.dag.history.logging.proto.ProtoMessageWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for processing the Tez and Hive logs of completed applications.
 */
public class HivePoller implements ServiceExtractionTask {
  private static final Logger LOG = LoggerFactory.getLogger(HivePoller.class);
  /**
   * Used two ways: as the subdirectory under the history dir when HiveLogFiles builds a query
   * path, and as the local subdirectory inside each query's export directory. The leading slash
   * matters because it is joined by plain string concatenation to historyLogDir.
   */
  private static final String QUERY_DATA_DIR = "/query_data";
  /**
   * The trailing slash makes SUB_DIR + queryId resolve to a per-query directory, for example
   * "HivePoller/q1", under the storage directory.
   */
  private static final String SUB_DIR = "HivePoller/";
  static final int NO_SIZE_RESTRICATION = -1;
  /**
   * Appended to the service's CDX id to form the state store key, so an id "abc" stores under
   * "abcH".
   */
  private static final String HIVE_STATE_STORE_KEY_SUFFIX = "H";
  /**
   * Filled by the constructor and handed to the scanner setup, so scanning sees the history dir,
   * default file system and all context Hadoop settings.
   */
  private final Configuration tezConf = new TezConfiguration();
  
  private HiveExtractorContext context;
  private QueryDataFileScannerWrapper scannerWrapper = null;
  
  /**
   * The proto base dir and fs.defaultFS are set first and the context Hadoop entries are copied
   * after them. As a result, a context entry with either of those keys overrides the value taken
   * from the context getters. Null values are skipped, so they never clear an earlier setting.
   */
  public HivePoller(HiveExtractorContext context) {
    this.context = Preconditions.checkNotNull(context);
    tezConf.set("tez.history.logging.proto-base-dir", context.getHistoryDir());
    tezConf.set("fs.defaultFS", context.getDefaultFS());
    HadoopConfiguration contextHadoopConf = context.getHadoopConf();
    ImmutableMap<String, String> contextHadoopConfMap = contextHadoopConf.asStringMap();
  
    for (String key : contextHadoopConfMap.keySet()) {
      String value = contextHadoopConfMap.get(key);
      if (value != null) {
        tezConf.set(key, value);
      }
    }
  }
  
  /**
   * Each call loads the persisted state and ensures a scanner exists. It then feeds every new
   * event into filesToProcess and exports queries as they become complete. It returns the same
   * state object, mutated in place. Any failure, including one inside doAs, surfaces as a
   * RuntimeException.
   */
  @Override
  public HivePollerState run() {
    final CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();
    final UserGroupInformation ugi = ExtractorUtil.makeUgi(
        factory, context.getHadoopConf(), context.getOptions().getHdfsSuperuser());
    
    // Falls back to a fresh, empty state when nothing is stored under this service's key, so a
    // first run starts with no exported ids and a null offset.
    final HivePollerState currentState = getCurrentState();
  
    try {
  
      // Run everything as the superuser so we have permission to read the history
      // files.
      return ugi.doAs(new PrivilegedExceptionAction<HivePollerState>() {
        @Override
        public HivePollerState run() throws Exception {
          
            try {
              // For each new application, check its Tez event.
              if (scannerWrapper == null) {
                // Created once with the state, context and tezConf, then kept in the field so
                // later runs reuse this wrapper instead of setting up a new one.
                scannerWrapper = ScannerManager
                        .getInstance()
                        .setupHiveQueryDataFileScanner(currentState, context, tezConf);
              }
              
              // The event loop is entered only when fetchNewFiles reports true; otherwise the
              // state is returned unchanged apart from the cleanup in finally.
              if (scannerWrapper.fetchNewFiles()) {
                QueryDataFileScanner.HiveHookEventWithFileInfo hiveEvent = scannerWrapper.getNext(currentState);
                
                // Keyed by Hive query id. It holds queries whose events have been seen but that
                // have not yet been exported, and it is mutated both here and in processEvent.
                Map<String, HiveLogFiles> filesToProcess = ScannerManager.getInstance().getFilesToProcess();
                
                while (hiveEvent != null) {
                  String queryId = hiveEvent.getProto().getHiveQueryId();
                  String eventFilename = hiveEvent.getFilePath();
                  String eventType = hiveEvent.getProto().getEventType();
                  boolean alreadyProcessed = currentState.getLastExportedApps().contains(queryId);
                  LOG.debug("Read Query {}, Proto {}, Processed {}, filesToProcess contains {}, filesToProcess.size {}, File {}",
                          queryId, eventType, alreadyProcessed, filesToProcess.containsKey(queryId), filesToProcess.size(), eventFilename);

                  // The reduce joins ids with the accumulator placed last, so iteration order a,
                  // b, c is logged as "Optional[c b a]".
                  if (LOG.isTraceEnabled()) {
                    Optional<String> appsProcessed = currentState.getLastExportedApps()
                            .stream()
                            .map(String::toString)
                            .reduce((app, apps) -> apps + " " + app);

                    LOG.trace("Last exported apps: [ {} ]", appsProcessed);
                  }


                  // Events of an already exported query are dropped without touching
                  // filesToProcess, so a replayed file cannot trigger a second export.
                  if (alreadyProcessed) {
                    LOG.debug("Skipping previous exported query {} from file {}", queryId, eventFilename);
                    hiveEvent = scannerWrapper.getNext(currentState);
                    LOG.debug("Event: {}", hiveEvent == null ? "null" : hiveEvent.getProto().getHiveQueryId());
                    continue;
                  }
  
                  // An existing entry is reused so events from several files accumulate under one
                  // query. A new entry derives its query dir from the scan directory in the
                  // state's last offset plus the event file name.
                  HiveLogFiles logFiles = filesToProcess.containsKey(queryId) ? filesToProcess.get(queryId) :
                          new HiveLogFiles(context.getHistoryDir(), QUERY_DATA_DIR, hiveEvent.getFilePath(), hiveEvent.getProto().getHiveQueryId(),
                                  currentState);

                  // Every event is recorded under its source file path, in arrival order, before
                  // the type checks. That way the exported files contain all events, not only the
                  // submitted and completed ones.
                  logFiles.addEventProto(hiveEvent.getFilePath(), hiveEvent.getProto());
                  if (hiveEvent.getProto().getEventType().equals("QUERY_COMPLETED")) {
                    logFiles.setQueryCompletedFile(hiveEvent.getFilePath());
                  }
                  
                  if (hiveEvent.getProto().getEventType().equals("QUERY_SUBMITTED")) {
                    logFiles.setQuerySubmittedFile(hiveEvent.getFilePath());
                  }

                  // Inserts new entries and is a no-op for reused ones. It must run before
                  // processEvent, which looks the query up in this map.
                  filesToProcess.put(queryId, logFiles);

                  // May export this query and remove it from filesToProcess, so a later event for
                  // the same id starts a fresh entry unless the id is already in the exported set.
                  processEvent(hiveEvent, currentState);
                  hiveEvent = scannerWrapper.getNext(currentState);
                  LOG.debug("Event: {}", hiveEvent == null ? "null" : hiveEvent.getProto().getHiveQueryId());
                }
                LOG.debug("Hive event is null. Exited while loop.");
              }
          } catch (Exception e) {
            throw new RuntimeException(e);
          } finally {
            try {
              if (scannerWrapper != null) {
                scannerWrapper.close();
              }
            } catch (IOException e) {
              LOG.warn("Error closing manifest scanner; ignoring error and continuing", e);
            }
            context.getHistoryExporter().close(context.getOptions().getExporterShutdownSeconds(), TimeUnit.SECONDS);
          }
          return currentState;
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Iterates the whole map but acts only on the entry whose key matches queryId ignoring case and
   * that has both event files. Exported keys are collected and removed after the loop, because
   * removing while iterating entrySet would throw ConcurrentModificationException.
   */
  private void processEvent(QueryDataFileScanner.HiveHookEventWithFileInfo hiveEvent, HivePollerState currentState) throws IOException, URISyntaxException {
    Set<String> toRemove = new HashSet<>();
    String queryId = hiveEvent.getProto().getHiveQueryId();
    
    Map<String, HiveLogFiles> filesToProcess = ScannerManager.getInstance().getFilesToProcess();
    
    for (Map.Entry<String, HiveLogFiles> entry : filesToProcess.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(queryId) && entry.getValue().isComplete()) {
        LOG.info("Processing {}", entry.getValue().getQueryId());
        gatherLogs(entry.getValue());
        // Track all logs that were processed so that they can be removed later.
        toRemove.add(entry.getKey());
        
        // The getter hands back the live set, so the add already changes the state; the setter
        // only reassigns the same set.
        Set<String> currExportedApps = currentState.getLastExportedApps();
        currExportedApps.add(queryId);
        currentState.setLastExportedApps(currExportedApps);
        // lastWriteTime becomes the timestamp of the event that completed the query, which is not
        // necessarily the QUERY_COMPLETED event.
        currentState.setLastWriteTime(hiveEvent.getProto().getTimestamp());
        
        // Checkpoint our progress.
        saveState(currentState);
      }
    }
    
    for (String id : toRemove) {
      filesToProcess.remove(id);
    }
  }
  
  private HivePollerState getCurrentState() {
    HivePollerState currentState = loadState();
    if (currentState == null) {
      currentState = new HivePollerState();
    }
    return currentState;
  }
  
  private HivePollerState loadState() {
    return context.getStateStore().load(HivePollerState.class, getStateStoreKey());
  }
  
  private void saveState(HivePollerState state) {
    context.getStateStore().save(state, getStateStoreKey());
  }
  
  private String getStateStoreKey() {
    return context.getService().getCdxId() + HIVE_STATE_STORE_KEY_SUFFIX;
  }
  
  /**
   * Gather logs for this application by exporting all logs to a temporary
   * location, packaging them up, and then sending them to the backend.
   */
  private void gatherLogs(HiveLogFiles logFiles) throws IOException, URISyntaxException {
    if (logFiles.hasFiles()) {
      LOG.info("Gathering Hive logs for {}", logFiles.getQueryId());
      exportHistoryLogs(logFiles);
    } else {
      LOG.warn("Skipping gather logs stage for {} due to incomplete logs.", logFiles.getQueryId());
    }
  }
  
  /**
   * Export history logs for this application as a compressed archive.
   */
  private void exportHistoryLogs(HiveLogFiles logFiles) throws IOException, URISyntaxException {
    // The parent HivePoller directory is created first, because createDirectory uses File.mkdir,
    // which makes only one missing level.
    createDirectory(context.getOptions().getStorageDirectory(), SUB_DIR);
    final String dirName = SUB_DIR + logFiles.getQueryId();
    // Cleared first so leftovers from an earlier attempt for the same query id are not packed into
    // the new archive.
    final File historyLogDir = createAndClearDirectory(context.getOptions().getStorageDirectory(), dirName );
    createDirectory(historyLogDir.getPath(), QUERY_DATA_DIR);
    LOG.debug("** HDFS DIR call: " + logFiles.getQueryDir() + ", " + historyLogDir + ", " + QUERY_DATA_DIR);
    /*
     * Put the query's files into the local directory, and then transfer
     * the compressed file to the backend.
     */
    if (logFiles.isComplete()) {
      // Write the collected protos to local files.
      final HiveProtoLoggers localFSProtoLogger = HiveProtoLoggers.getLoggersForLocalFS();
      
      final Map<String, List<HiveHookEvents.HiveHookEventProto>> fileToProtos = logFiles.getFileToProtos();

      for (Map.Entry<String, List<HiveHookEvents.HiveHookEventProto>> eventProtosEntrySet : fileToProtos.entrySet()) {
        String fileName = eventProtosEntrySet.getKey();
        // Keeps only the last path segment of the source file. For example, "/a/b/events_1"
        // becomes historyLogDir + "/query_data" + separator + "events_1", so files with the same
        // name in different directories would share one local file.
        String localFSProtoFileName = historyLogDir + QUERY_DATA_DIR + File.separator + fileName.substring(fileName.lastIndexOf("/") + 1);
        ProtoMessageWriter<HiveHookEvents.HiveHookEventProto> protoProtoMessageWriter = localFSProtoLogger.getQueryEventsLogger().getWriter(localFSProtoFileName);

        // Maintain order within file.
        List<HiveHookEvents.HiveHookEventProto> protos = eventProtosEntrySet.getValue();

        for (HiveHookEvents.HiveHookEventProto proto : protos) {
          protoProtoMessageWriter.writeProto(proto);
        }

        // Close each file once written.
        protoProtoMessageWriter.close();

        LOG.debug("Wrote Proto file {} to {}, Size {} ", fileName, localFSProtoFileName, protos.size());
      }
      
    } else {
      LOG.warn("Sending query dir {} for incomplete app {} . This wasn't expected to happen.", logFiles.getQueryDir(), logFiles.getQueryId());

      // Fallback that copies the whole remote query directory into the local query_data
      // subdirectory instead of the collected protos.
      getHdfsFileOrDirectory(logFiles.getQueryDir(), historyLogDir, QUERY_DATA_DIR, true);
    }
    
    try {
      // Compresses the directory, which is deleted afterwards, and sends the archive. A
      // compression or send IOException is rethrown unchecked and ends the whole run.
      File tarball = ExtractorUtil.compressAndDeleteDir(historyLogDir);
      context.getHistoryExporter().send(tarball);
      LOG.debug("Sent event logs {}, Size {}", tarball.getAbsolutePath(), tarball.length());
    } catch (IOException e) {
      LOG.error("Failed to compress event log directory " + historyLogDir.toString(), e);
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Try to delete any existing directory and then re-create it.  If a new directory cannot be
   * created then an exception will be thrown.
   */
  private File createAndClearDirectory(String parent, String child) {
    File historyLogDir = new File(parent, child);
    
    if (historyLogDir.exists()) {
      try {
        FileUtils.deleteDirectory(historyLogDir);
      } catch (IOException e) {
        throw new RuntimeException("Unable to delete existing " + historyLogDir.toString() + " directory.");
      }
    }
    return createDirectory(parent, child);
  }
  
  /**
   * Returns the existing path untouched if present. Otherwise it creates exactly one level and
   * throws if mkdir fails, for example when the parent is missing.
   */
  private File createDirectory(String parent, String child) {
    File historyLogDir = new File(parent, child);
    
    if (!historyLogDir.exists() && !historyLogDir.mkdir()) {
      throw new RuntimeException("Failed to create " + historyLogDir.toString());
    }
    return historyLogDir;
  }
  
  /**
   * The local target is historyLogDir followed directly by subDir. In file mode the last HDFS path
   * segment, including its leading slash, is appended to that target. The file system is closed
   * quietly in every case.
   */
  private void getHdfsFileOrDirectory(String hdfsPath, File historyLogDir, String subDir, boolean hdfsPathIsDirectory) throws IOException,
          URISyntaxException {
    LOG.debug("** HDFS PATH: " + hdfsPath + " **");
    
    String localHistoryLogDir = historyLogDir + subDir;
    final CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();
    
    FileSystem fs = null;
    try {
      fs = HdfsFileSystemUtils.makeFileSystem(factory, context.getHadoopConf(), fixSchemeInNetworkPathIfNecessary(hdfsPath));
      if (hdfsPathIsDirectory) {
        HdfsFileSystemUtils.loadDirLocally(fs, fixSchemeInNetworkPathIfNecessary(hdfsPath), localHistoryLogDir);
      } else {
        HdfsFileSystemUtils.loadFileLocally(fs, fixSchemeInNetworkPathIfNecessary(hdfsPath), localHistoryLogDir + hdfsPath.substring(hdfsPath.lastIndexOf("/")));
      }
    } finally {
      IOUtils.closeQuietly(fs);
    }
  }
  
  /**
   * Returns the original input unless the path contains "s3a:/" not followed by another "/",
   * in which case the first such "s3a:/" is replaced by "s3a://".
   *
   * @param path An arbitrary path.
   */
  private String fixSchemeInNetworkPathIfNecessary(String path) {
    return path.replaceFirst("(s3a:/)(?=[^/].+)", "s3a://");
  }
  
}
