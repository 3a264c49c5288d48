/*
 * Bundle of everything one YARN extraction run needs for a single service. It holds the service
 * with its security and SSL settings, the state store, counters and id generator, the history
 * server URL and look-back windows, the exporters and the Hadoop configuration. Every field is
 * final: each is set once in the constructor and read through getters, several of them
 * package-private. Each context makes a fresh MRReporter, so it tallies its own run, while the
 * MRCounters passed in may be shared with other contexts.
 */
package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.YarnJob;
import com.wellerix.cdx.extractor.ssl.TrustManagerProvider;
import com.wellerix.cdx.extractor.util.MRIdGenerator;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;

import java.io.File;

import javax.annotation.Nullable;

public class YarnExtractorContext {

  private final String serviceName;
  private final boolean isSecure;
  private final Service service;
  private final ExtractorStateStore stateStore;
  private final MRCounters mrCounters;
  private final MRIdGenerator mrIdGenerator;
  private final CdhExtractorOptions options;
  private final boolean isSslEnabled;
  private final TrustManagerProvider trustManagerProvider;
  private final CdxExporter<YarnJob> cdxExporter;
  private final CdxExporter<File> jhistConfExporter;
  private final MRReporter reporter;
  private final String historyServerUrl;
  /**
   * Look-back windows in milliseconds, stored as given with no range check.
   */
  private final long mrJobsLookBackMs;
  private final long mrJobsMaxLookBackMs;
  private final HadoopConfiguration hadoopConf;

  public YarnExtractorContext(boolean isSecure, Service service, ExtractorStateStore stateStore,
      MRCounters mrCounters, MRIdGenerator mrIdGenerator, CdhExtractorOptions options,
      boolean isSslEnabled, TrustManagerProvider trustManagerProvider, String historyServerUrl,
      long mrJobsLookBackMs, long mrJobsMaxLookBackMs, CdxExporter<YarnJob> cdxExporter, 
      @Nullable CdxExporter<File> jhistConfExporter, HadoopConfiguration hadoopConf) {
    this.historyServerUrl = historyServerUrl;
    this.mrJobsLookBackMs = mrJobsLookBackMs;
    this.mrJobsMaxLookBackMs = mrJobsMaxLookBackMs;
    // The name is read here, so a null service fails at construction with a NullPointerException.
    this.serviceName = service.getName();
    this.isSecure = isSecure;
    this.service = service;
    this.stateStore = stateStore;
    this.mrCounters = mrCounters;
    this.mrIdGenerator = mrIdGenerator;
    this.options = options;
    this.isSslEnabled = isSslEnabled;
    this.trustManagerProvider = trustManagerProvider;
    this.cdxExporter = cdxExporter;
    // The reporter is created here, not passed in, so its totals cover only work done through this
    // context.
    this.reporter = new MRReporter();
    this.hadoopConf = hadoopConf;
    this.jhistConfExporter = jhistConfExporter;
  }

  public String getHistoryServerUrl() {
    return historyServerUrl;
  }

  public long getMrJobsLookBackMs() {
    return mrJobsLookBackMs;
  }

  public long getMrJobsMaxLookBackMs() {
    return mrJobsMaxLookBackMs;
  }

  MRReporter getReporter() {
    return reporter;
  }

  String getServiceName() {
    return serviceName;

  }

  boolean isSecure() {
    return isSecure;
  }

  public Service getService() {
    return service;
  }

  ExtractorStateStore getStateStore() {
    return stateStore;
  }

  MRCounters getMrCounters() {
    return mrCounters;
  }

  MRIdGenerator getMrIdGenerator() {
    return mrIdGenerator;
  }

  public CdhExtractorOptions getOptions() {
    return options;
  }

  boolean isSslEnabled() {
    return isSslEnabled;
  }

  TrustManagerProvider getTrustManagerProvider() {
    return trustManagerProvider;
  }

  public CdxExporter<YarnJob> getCdxExporter() {
    return cdxExporter;
  }

  public HadoopConfiguration getHadoopConf() {
    return hadoopConf;
  }

  /**
   * May return null, since the constructor accepts a null exporter; callers must check before use.
   */
  @Nullable
  public CdxExporter<File> getJhistConfExporter() {
    return jhistConfExporter;
  }
}
