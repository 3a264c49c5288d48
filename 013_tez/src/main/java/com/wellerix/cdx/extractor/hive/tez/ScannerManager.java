package com.wellerix.cdx.extractor.hive.tez;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;

/**
 * Builds the history scanners of the pollers and keeps, for the whole process, the Hive queries
 * seen so far whose events are not all read yet.
 */
public class ScannerManager {

  private static final ScannerManager INSTANCE = new ScannerManager();

  private final Map<String, HiveLogFiles> filesToProcess = new ConcurrentHashMap<>();

  private ScannerManager() {
  }

  public static ScannerManager getInstance() {
    return INSTANCE;
  }

  public ManifestFileScannerWrapper setupTezManifestScanner(HiveTezPollerState state, HiveTezExtractorContext context,
      Configuration tezConf) throws Exception {
    return new ManifestFileScannerWrapper(state, context, tezConf);
  }

  public QueryDataFileScannerWrapper setupHiveQueryDataFileScanner(HivePollerState state, HiveExtractorContext context,
      Configuration tezConf) throws Exception {
    return new QueryDataFileScannerWrapper(state, context, tezConf);
  }

  public Map<String, HiveLogFiles> getFilesToProcess() {
    return filesToProcess;
  }
}
