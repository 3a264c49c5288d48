/*
 * Copies finished Tez DAG history for Hive queries from the proto history directory to local
 * storage and sends it as one tarball per application. Each run reads manifest entries from a
 * lazily created scanner. Consecutive entries with the same app id are grouped into a TezLogFiles
 * batch, and a batch is exported when the app id changes or the scanner is drained. The scanner
 * offset and last write time are saved to the state store after every entry, under a key per
 * service. The whole run executes as the configured HDFS superuser.
 */
package com.wellerix.cdx.extractor.hive.tez;

import com.wellerix.cdx.extractor.ServiceExtractionTask;
import com.wellerix.cdx.extractor.util.ExtractorUtil;
import com.wellerix.cdx.extractor.util.HdfsFileSystemUtils;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.tez.dag.api.TezConfiguration;
import org.apache.tez.dag.history.logging.proto.HistoryLoggerProtos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveTezPoller implements ServiceExtractionTask {

  private static final Logger LOG = LoggerFactory.getLogger(HiveTezPoller.class);

  /**
   * These are subdirectory names inside each app's staging folder. Each begins with a slash
   * because getHdfsFile appends it directly to the folder's path string.
   */
  public static final String APP_DATA_DIR  = "/app_data";
  public static final String DAG_DATA_DIR  = "/dag_data";
  public static final String DAG_META_DIR  = "/dag_meta";
  /**
   * This is the staging area under the storage directory, and it holds one folder per application
   * id.
   */
  private static final String SUB_DIR      = HiveTezPoller.class.getSimpleName() + "/";
  private static final String TEZ_STATE_STORE_KEY_SUFFIX = "T";

  /**
   * Built once per poller and filled by the constructor, then handed to the scanner setup.
   */
  private final Configuration tezConf = new TezConfiguration();
  private HiveTezExtractorContext context;

  /**
   * Both are created lazily and kept on this instance between runs; logFiles, the files of the
   * app being collected, is dropped once they are sent.
   */
  private TezLogFiles logFiles = null;
  private ManifestFileScannerWrapper scannerWrapper = null;

  public HiveTezPoller(HiveTezExtractorContext context) {
    this.context = Preconditions.checkNotNull(context);

    // setup Tez configuration
    tezConf.set("tez.history.logging.proto-base-dir", context.getHistoryDir());
    // The loop below runs after these two sets, so a value for either key in the Hadoop
    // configuration replaces the one taken from the context.
    tezConf.set("fs.defaultFS", context.getDefaultFS());

    HadoopConfiguration contextHadoopConf = context.getHadoopConf();
    ImmutableMap<String, String> contextHadoopConfMap = contextHadoopConf.asStringMap();
    for (String key : contextHadoopConfMap.keySet()) {
      String value = contextHadoopConfMap.get(key);
      // Null values are skipped, which keeps whatever tezConf already holds for that key.
      if (value != null) {
        tezConf.set(key, value);
      }
    }

  }

  @Override
  @SuppressWarnings("unchecked")
  public HiveTezPollerState run() {

    CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();

    // The UGI is built for the configured HDFS superuser, and all scanning and copying happen
    // inside its doAs.
    UserGroupInformation ugi = ExtractorUtil.makeUgi(factory, context.getHadoopConf(), context.getOptions()
        .getHdfsSuperuser());

    // State is loaded once per run, and a missing entry yields a fresh state. The same object is
    // changed by the scanner and by processManifest, and it is returned at the end.
    final HiveTezPollerState currentState = getCurrentState();

    try {
      return ugi.doAs(new PrivilegedExceptionAction<HiveTezPollerState>() {

        @Override
        public HiveTezPollerState run() throws Exception {
          try {
            if (scannerWrapper == null) {
              // The scanner is created only on the first run and then kept. Its setup uses the
              // state loaded for that run to pick the starting offset.
              scannerWrapper = ScannerManager.getInstance().setupTezManifestScanner(currentState, context, tezConf);
            }
            // When this returns false, no entry is read and the loaded state is returned
            // unchanged.
            if (scannerWrapper.fetchNewFiles()) {
              HistoryLoggerProtos.ManifestEntryProto manifestEntry = scannerWrapper.getNext(currentState);
              while (manifestEntry != null) {
                if(logFiles == null) {
                  // The first entry seen while no batch is open starts a batch for its app id, so
                  // processManifest always has a batch to compare against.
                  logFiles = new TezLogFiles(manifestEntry.getAppId());
                }
                processManifest(manifestEntry, currentState);
                manifestEntry = scannerWrapper.getNext(currentState);
              }
              // After the scanner is drained, the last app's collected files are sent here.
              // Without this they would wait until a different app id appears. Once sent they
              // are dropped, so a later run does not send them again.
              if (logFiles != null && logFiles.hasFiles()) {
                gatherLogs(logFiles);
                logFiles = null;
              }
            }
          } catch (Exception e) {
            // Any failure is rethrown unchecked, and the finally block still closes the scanner
            // and the exporter first.
            throw new RuntimeException(e);
          } finally {
            try {
              if (scannerWrapper != null) {
                scannerWrapper.close();
              }
            } catch (IOException e) {
              LOG.warn("Error closing manifest scanner; ignoring error and continuing", e);
            }
            // The history exporter is closed at the end of every run, waiting up to the configured
            // shutdown seconds.
            context.getHistoryExporter().close(context.getOptions().getExporterShutdownSeconds(), TimeUnit.SECONDS);
          }
          return currentState;
        }
      });
    } catch (Exception e) {
      // Exceptions raised by doAs itself are wrapped once more.
      throw new RuntimeException(e);
    }
  }

  /**
   * Example: take entries for app A (DAG 1), app A (DAG 2) and app B (DAG 1), in that order. The
   * first two add to A's batch. The third sends A's batch with two DAG files and opens a batch for
   * B, which is sent when another app appears or the scanner drains.
   */
  private void processManifest(HistoryLoggerProtos.ManifestEntryProto manifestEntry, HiveTezPollerState currentState) throws IOException,
      URISyntaxException {
    String appId = manifestEntry.getAppId();

    if (!appId.equals(logFiles.getAppId())) {
      gatherLogs(logFiles);
      logFiles = new TezLogFiles(appId);
    }

    // Only entries with a positive DAG-finished event offset contribute files, but every entry
    // still advances the saved write time.
    if(manifestEntry.getDagFinishedEventOffset() > 0) {
      LOG.info("Processing {}", manifestEntry.getDagId());
      getFilenames(manifestEntry);
    }

    currentState.setLastWriteTime(manifestEntry.getWriteTime());
    // The state is saved after every entry, together with the offset that getNext already put into
    // it. This keeps the stored position at the last processed entry even if the run fails later.
    saveState(currentState);
  }

  private HiveTezPollerState getCurrentState() {
    HiveTezPollerState currentState = loadState();
    if (currentState == null) {
      currentState = new HiveTezPollerState();
    }
    return currentState;
  }

  private HiveTezPollerState loadState() {
    return context.getStateStore().load(HiveTezPollerState.class, getStateStoreKey());
  }

  private void saveState(HiveTezPollerState state) {
    context.getStateStore().save(state, getStateStoreKey());
  }

  private String getStateStoreKey() {
    // The key is the service's CDX id followed by "T".
    return context.getService().getCdxId() + TEZ_STATE_STORE_KEY_SUFFIX;
  }


  /**
   * Records the entry's paths in the current batch: the app file path replaces any earlier one,
   * while each DAG path is appended.
   */
  private void getFilenames(HistoryLoggerProtos.ManifestEntryProto manifest) {
    String appPath = manifest.getAppFilePath();
    String dagPath = manifest.getDagFilePath();
    // accumulate the app file and the DAG files of the current app until the app changes
    logFiles.setAppFile(appPath);
    logFiles.addDagFile(dagPath);
  }

  /**
   * A batch with no files is logged and skipped rather than exported. The log line names the first
   * and last DAG files in the order they were added.
   */
  private void gatherLogs(TezLogFiles logFiles) throws IOException, URISyntaxException {
    if (logFiles.hasFiles()) {
      List<String> dagFiles = logFiles.getDagFiles();
      LOG.info("Gathering Tez logs for app {}, ManifestFile {}, DagFiles {}, First DAG file {}, Last DAG file {}",
          logFiles.getAppId(), logFiles.extractManifestFile(), dagFiles.size(), dagFiles.get(0),
          dagFiles.get(dagFiles.size() -1));

      exportHistoryLogs(logFiles);
    } else {
      LOG.warn("Skipping gather logs stage for {} due to incomplete logs.", logFiles.getAppId());
    }
  }

  /**
   * Builds <storage>/HiveTezPoller/<appId> with app_data, dag_data and dag_meta folders holding
   * the app file, the manifest file and the DAG files. It then compresses the folder into a
   * tarball, deletes the folder and sends the tarball.
   */
  private void exportHistoryLogs(TezLogFiles logFiles) throws IOException, URISyntaxException {
    // create dir for compression
    createDirectory(context.getOptions().getStorageDirectory(), SUB_DIR);
    String dirName = SUB_DIR + logFiles.getAppId();
    // The folder is cleared first so files left from an earlier attempt for the same app are not
    // packed into this tarball.
    File historyLogDir = createAndClearDirectory(context.getOptions().getStorageDirectory(), dirName);
    // create sub dirs for compression
    createDirectory(historyLogDir.getPath(), APP_DATA_DIR);
    createDirectory(historyLogDir.getPath(), DAG_DATA_DIR);
    createDirectory(historyLogDir.getPath(), DAG_META_DIR);
    getHdfsFile(logFiles.getAppFile(), historyLogDir, APP_DATA_DIR);
    getHdfsFile(logFiles.extractManifestFile(), historyLogDir, DAG_META_DIR);
    for (String dagFile : logFiles.getDagFiles()) {
      getHdfsFile(dagFile, historyLogDir, DAG_DATA_DIR);
    }

    try {
      File tarball = ExtractorUtil.compressAndDeleteDir(historyLogDir);
      context.getHistoryExporter().send(tarball);
      LOG.debug("Sent event logs {} for AppFile {}, ManifestFile {}, DagFiles  {}", tarball.getAbsolutePath(),
          logFiles.getAppFile(), logFiles.extractManifestFile(), logFiles.getDagFiles().size());
    } catch (IOException e) {
      // IOExceptions from compressing or sending are logged and rethrown unchecked. Those from the
      // copies above propagate as checked exceptions.
      LOG.error("Failed to compress event log directory " + historyLogDir.toString(), e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Deletes any existing directory together with its contents, then recreates it empty. A failed
   * delete is raised as a RuntimeException.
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
   * Returns an existing path as it is. Otherwise it creates a single level and throws if that
   * fails.
   */
  private File createDirectory(String parent, String child) {
    File historyLogDir = new File(parent, child);
    if (!historyLogDir.exists() && !historyLogDir.mkdir()) {
      throw new RuntimeException("Failed to create " + historyLogDir.toString());
    }
    return historyLogDir;
  }

  /**
   * The local file is named after the last component of the HDFS path and placed in the given
   * subfolder, so a DAG file lands in <historyLogDir>/dag_data/<name>. A new filesystem is made
   * for each file from the Hadoop conf and is closed quietly afterwards, even when the copy fails.
   */
  private void getHdfsFile(String hdfsPath, File historyLogDir, String subDir) throws IOException, URISyntaxException {
    File localHistoryLog = new File(historyLogDir + subDir, new Path(hdfsPath).getName());
    CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();
    com.wellerix.cmf.cdhclient.common.hdfs.FileSystem fs = null;
    try {
      fs = HdfsFileSystemUtils.makeFileSystem(factory, context.getHadoopConf(), hdfsPath);
      HdfsFileSystemUtils.loadFileLocally(fs, hdfsPath, localHistoryLog.toString());
    } finally {
      IOUtils.closeQuietly(fs);
    }
  }
}
