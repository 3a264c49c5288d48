package com.wellerix.cdx.extractor.hive.tez;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;

import java.io.File;

/**
 * Holds the settings and collaborators for one Hive-on-Tez extractor run. All fields are final and
 * set once, and no nulls are checked, so each getter returns exactly what the constructor
 * received.
 */
public class HiveTezExtractorContext {
  private final long maxLookbackPeriod;
  private final String historyDir;
  private final String defaultFs;
  private final HadoopConfiguration hadoopConf;
  private final CdhExtractorOptions options;
  private final CdxExporter<File> historyExporter;
  private final ExtractorStateStore stateStore;
  private final Service service;

  
  /**
   * Arguments are stored as given. historyDir and defaultFs are meant to be usable as a Hadoop
   * path and an fs.defaultFS URI.
   */
  public HiveTezExtractorContext(long maxLookbackPeriod, String historyDir, String defaultFs,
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
   * The store used to persist and reload poller progress.
   */
  public ExtractorStateStore getStateStore() { return stateStore; }

  /**
   * The service whose id is used to build state store keys.
   */
  public Service getService() { return service; }
}
