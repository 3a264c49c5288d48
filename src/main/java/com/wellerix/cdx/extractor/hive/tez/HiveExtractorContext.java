package com.wellerix.cdx.extractor.hive.tez;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;

import java.io.File;

/**
 * Holds the settings and collaborators one Hive extractor run needs. All fields are final and set
 * once, and the constructor does no null checks, so each getter returns exactly what was passed
 * in.
 */
public class HiveExtractorContext {
  private final long maxLookbackPeriod;
  private final String historyDir;
  private final String defaultFs;
  private final HadoopConfiguration hadoopConf;
  private final CdhExtractorOptions options;
  private final CdxExporter<File> historyExporter;
  private final ExtractorStateStore stateStore;
  private final Service service;

  
  /**
   * Arguments are stored as given. The history directory and default FS end up as Tez
   * configuration values, so they should be usable as Hadoop paths and URIs.
   */
  public HiveExtractorContext(long maxLookbackPeriod, String historyDir, String defaultFs,
                          HadoopConfiguration hadoopConf, CdhExtractorOptions options,
                          CdxExporter<File> historyExporter, ExtractorStateStore stateStore, Service service) {
    this.maxLookbackPeriod = maxLookbackPeriod;
    this.historyDir = historyDir;
    this.defaultFs = defaultFs;
    this.hadoopConf = hadoopConf;
    this.options = options;
    this.historyExporter = historyExporter;
    this.stateStore = stateStore;
    this.service = service;
  }

  /**
   * The maximum amount of time to look back for completed applications that should be
   * analyzed if the extractor is just being started up.
   */
  public long getMaxLookbackPeriod() {
    return maxLookbackPeriod;
  }

  /**
   * The location of Tez history logs.
   */
  public String getHistoryDir() {
    return historyDir;
  }

  /**
   * A valid "fs.defaultFS" value for the current Hadoop setup.
   */
  public String getDefaultFS() {
    return defaultFs;
  }

  /**
   * Hadoop configuration relevant to Tez / Hive.
   */
  public HadoopConfiguration getHadoopConf() {
    return hadoopConf;
  }

  public CdhExtractorOptions getOptions() {
    return options;
  }

  public CdxExporter<File> getHistoryExporter() {
    return historyExporter;
  }

  /**
   * The store that persists poller progress between runs.
   */
  public ExtractorStateStore getStateStore() { return stateStore; }

  /**
   * The service whose id is used to build the state store key.
   */
  public Service getService() { return service; }
}
