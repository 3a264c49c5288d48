/*
 * Reads DAG manifest entries incrementally from Tez's date-partitioned proto history logs.
 * Construction sets up the Tez proto loggers from the given configuration and then positions the
 * scanner, either at a lookback date or at the offset saved in the poller state. After that,
 * callers check fetchNewFiles, read entries with getNext until it returns null, and close the
 * wrapper.
 */
package com.wellerix.cdx.extractor.hive.tez;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.util.SystemClock;
import org.apache.tez.dag.history.logging.proto.DatePartitionedLogger;
import org.apache.tez.dag.history.logging.proto.HistoryLoggerProtos;
import org.apache.tez.dag.history.logging.proto.TezProtoLoggers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestFileScannerWrapper {

  private static final Logger LOG = LoggerFactory.getLogger(ManifestFileScannerWrapper.class);

  /**
   * This is set during construction by setupTezProtoLoggers. The constructor calls that method
   * first because setManifestScannerOffset uses this field.
   */
  private DagManifesFileScanner manifestScanner;

  ManifestFileScannerWrapper(HiveTezPollerState currentState, HiveTezExtractorContext context, Configuration tezConf)
      throws Exception {
    setupTezProtoLoggers(tezConf);
    setManifestScannerOffset(currentState, context);
  }

  // This utilizes DatePartitionedLogger from Tez to obtain the manifest
  // files to process in incremental manner.
  @SuppressWarnings("all")
  private void setupTezProtoLoggers(Configuration tezConf) throws Exception {
    final TezProtoLoggers hiveHistoryLogger = new TezProtoLoggers();
    final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    // The thread's context class loader is attached to the configuration before setup, so classes
    // named in it load through that loader.
    tezConf.setClassLoader(contextClassLoader);
    // A false result from setup becomes an exception, which makes construction fail.
    if (!hiveHistoryLogger.setup(tezConf, SystemClock.getInstance())) {
      throw new Exception("Could not initialize TezProtoLoggers, setupTezManifestScanner failed");
    } else {
      LOG.debug("Successfully configured TezProtoLoggers");
    }
    DatePartitionedLogger<HistoryLoggerProtos.ManifestEntryProto> manifestLogger =
        hiveHistoryLogger.getManifestEventsLogger();
    manifestScanner = new DagManifesFileScanner(manifestLogger);
  }

  // Use a date offset or the saved DAG offset, depending on getLastDagOffset from the state
  private void setManifestScannerOffset(HiveTezPollerState currentState, HiveTezExtractorContext context) {

    String historyOffset = currentState.getLastDagOffset();
    LocalDate maxLookbackDate = LocalDate.now().minusDays(context.getMaxLookbackPeriod());
    LocalDate lastWriteDate = Instant.ofEpochMilli(currentState.getLastWriteTime())
        .atZone(ZoneId.systemDefault()).toLocalDate();
    // when lastDagOffset is null and the last write is not after the lookback date, start from the lookback date
    if (historyOffset == null && lastWriteDate.compareTo(maxLookbackDate) <= 0) {
      if (context.getMaxLookbackPeriod() > 0L) {
        manifestScanner.setOffset(LocalDate.now().minusDays(context.getMaxLookbackPeriod()));
        // The starting offset is written to the state at once, so it is stored even if no entry is
        // read.
        currentState.setLastDagOffset(manifestScanner.getOffset());
        LOG.debug("Using time for historyOffset: {}", manifestScanner.getOffset());
      }
      else {
        throw new RuntimeException("Must use positive integer days for Tez history lookback period");
      }
    }
    else {
      LOG.debug("Tez logger historyOffset: {}", historyOffset);
      // In every other case the saved offset is passed to the scanner as it is.
      manifestScanner.setOffset(historyOffset);
    }
  }

  /**
   * After each read, including the final one that returns null, the state receives the scanner's
   * current offset. Saving the state therefore records how far scanning got.
   */
  synchronized HistoryLoggerProtos.ManifestEntryProto getNext(HiveTezPollerState currentState) throws Exception {
    HistoryLoggerProtos.ManifestEntryProto manifestEntry = manifestScanner.getNext();
    currentState.setLastDagOffset(manifestScanner.getOffset());
    return manifestEntry;
  }

  boolean fetchNewFiles() throws Exception {
    return manifestScanner.fetchNewFiles();
  }

  synchronized void close() throws IOException {
    if (manifestScanner != null) {
      manifestScanner.close();
    }
  }

}
