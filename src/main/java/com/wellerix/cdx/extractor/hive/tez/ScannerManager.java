package com.wellerix.cdx.extractor.hive.tez;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;

/**
 * Keeps, for the whole process, one history scanner per service and history folder, so each poll
 * goes on from where the previous one stopped, and the Hive queries seen so far whose events are
 * not all read yet. The scanners start from the offset saved in the poller state, so after a
 * restart the files are read again from the last export.
 */
public class ScannerManager {

  private static final ScannerManager INSTANCE = new ScannerManager();

  private final Map<String, ManifestFileScannerWrapper> tezScanners = new HashMap<>();
  private final Map<String, QueryDataFileScannerWrapper> hiveScanners = new HashMap<>();
  private final Map<String, HiveLogFiles> filesToProcess = new ConcurrentHashMap<>();

  private ScannerManager() {
  }

  public static ScannerManager getInstance() {
    return INSTANCE;
  }

  public synchronized ManifestFileScannerWrapper setupTezManifestScanner(HiveTezPollerState state,
      HiveTezExtractorContext context, Configuration tezConf) throws Exception {
    String key = context.getService().getCdxId() + context.getHistoryDir();
    ManifestFileScannerWrapper scanner = tezScanners.get(key);
    if (scanner == null) {
      scanner = new ManifestFileScannerWrapper(state, context, tezConf);
      tezScanners.put(key, scanner);
    }
    return scanner;
  }

  public synchronized QueryDataFileScannerWrapper setupHiveQueryDataFileScanner(HivePollerState state,
      HiveExtractorContext context, Configuration tezConf) throws Exception {
    String key = context.getService().getCdxId() + context.getHistoryDir();
    QueryDataFileScannerWrapper scanner = hiveScanners.get(key);
    if (scanner == null) {
      scanner = new QueryDataFileScannerWrapper(state, context, tezConf);
      hiveScanners.put(key, scanner);
    }
    return scanner;
  }

  public Map<String, HiveLogFiles> getFilesToProcess() {
    return filesToProcess;
  }
}
