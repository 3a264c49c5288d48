/*
 * Holds the settings and collaborators for extracting from the YARN ResourceManager for a single
 * service. Every field is final and set once in the constructor, so an instance never changes
 * after it is built. The service name is taken from the service itself, so a null service fails at
 * construction. Some getters are package-private and so can be reached only from this package. The
 * exporter and the logs directory format may be null.
 */
package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.ssl.TrustManagerProvider;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;

import java.io.File;

import javax.annotation.Nullable;

public class YarnRMExtractorContext {
  private final String serviceName;
  private final boolean isSecure;
  private final Service service;
  private final ExtractorStateStore stateStore;
  private final CdhExtractorOptions options;
  private final boolean isSslEnabled;
  private final TrustManagerProvider trustManagerProvider;

  private final CdxExporter<File> yarnAppExporter;
  private final String logsDirFormat;
  private final String activeResourceManagerUrl;
  private final long mrJobsLookBackMs;
  private final long mrJobsMaxLookBackMs;
  private final HadoopConfiguration hadoopConf;
  private final boolean isLogsUploadEnabled;
  private final long logAggregationRetries;

  /**
   * Stores each argument as given; only serviceName is derived. The look-back values are kept as
   * plain millisecond counts and are not checked against each other here.
   */
  public YarnRMExtractorContext(boolean isSecure, Service service,
      ExtractorStateStore stateStore, CdhExtractorOptions options,
      boolean isSslEnabled, TrustManagerProvider trustManagerProvider,
      String activeResourceManagerUrl, long mrJobsLookBackMs,
      long mrJobsMaxLookBackMs, @Nullable CdxExporter<File> yarnAppExporter,
      @Nullable String logsDirFormat, HadoopConfiguration hadoopConf, 
      boolean isLogsUploadEnabled, long logAggregationRetries) {
    this.activeResourceManagerUrl = activeResourceManagerUrl;
    this.mrJobsLookBackMs = mrJobsLookBackMs;
    this.mrJobsMaxLookBackMs = mrJobsMaxLookBackMs;
    this.serviceName = service.getName();
    this.isSecure = isSecure;
    this.service = service;
    this.stateStore = stateStore;
    this.options = options;
    this.isSslEnabled = isSslEnabled;
    this.trustManagerProvider = trustManagerProvider;
    this.hadoopConf = hadoopConf;
    this.yarnAppExporter = yarnAppExporter;
    this.logsDirFormat = logsDirFormat;
    this.isLogsUploadEnabled = isLogsUploadEnabled;
    this.logAggregationRetries = logAggregationRetries;
  }

  public String getActiveResourceManagerUrl() {
    return activeResourceManagerUrl;
  }

  public long getMrJobsLookBackMs() {
    return mrJobsLookBackMs;
  }

  /**
   * Package-private; the value comes from service.getName() at construction, not from a separate
   * argument.
   */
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

  public CdhExtractorOptions getOptions() {
    return options;
  }

  boolean isSslEnabled() {
    return isSslEnabled;
  }

  TrustManagerProvider getTrustManagerProvider() {
    return trustManagerProvider;
  }

  /**
   * May return null, since the constructor accepts a null exporter; callers must check for it
   * before exporting.
   */
  public CdxExporter<File> getYarnAppExporter() {
    return yarnAppExporter;
  }

  public HadoopConfiguration getHadoopConf() {
    return hadoopConf;
  }

  @Nullable
  public String getLogsDirFormat() {
    return logsDirFormat;
  }

  boolean isLogsUploadEnabled() {
    return isLogsUploadEnabled;
  }

  /**
   * Returned exactly as passed to the constructor, with no range check applied here.
   */
  public long getLogAggregationRetries() {
    return logAggregationRetries;
  }

  public long getMrJobsMaxLookBackMs() {
    return mrJobsMaxLookBackMs;
  }
}
