/*
 * Bundles what the pollers of one Spark service need. This covers reaching the history server
 * (URL, secure flag, TLS flag, trust managers) and reading event logs (folder and Hadoop
 * configuration). It also holds the state store, the options, the shared exporter and the cluster
 * version. Every field is final and set once in the constructor, so the references never change,
 * though the objects they point to may.
 */
package com.wellerix.cdx.extractor.spark;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.ssl.TrustManagerProvider;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;

import java.io.File;

/**
 * What the Spark pollers of one service share: the history server to ask, the event log folder to
 * read, and the one event log exporter both of them send on.
 */
public class SparkExtractorContext {
  private final boolean isSecure;
  private final Service service;
  private final ExtractorStateStore stateStore;
  private final CdhExtractorOptions options;
  private final String shsUrl;
  /**
   * One exporter shared by the pollers built from this context; SparkPoller closes it only when
   * Safari analysis is off, otherwise leaving the close to SafariSparkPoller, so a holder must not
   * close it on its own.
   */
  private final CdxExporter<File> eventLogExporter;
  private final String eventLogDir;
  private final HadoopConfiguration hadoopConf;
  private final TrustManagerProvider trustManagerProvider;
  private final boolean isSslEnabled;
  private final boolean isSpark1;
  private final String cdhVersion;

  /**
   * No argument is checked; nulls are stored as given and only surface when a caller uses the
   * getter's result.
   */
  public SparkExtractorContext(boolean isSecure, Service service, ExtractorStateStore stateStore,
      CdhExtractorOptions options, String shsUrl, CdxExporter<File> eventLogExporter,
      String eventLogDir, HadoopConfiguration hadoopConf, TrustManagerProvider trustManagerProvider,
      boolean isSslEnabled, boolean isSpark1, String cdhVersion) {
    this.isSecure = isSecure;
    this.service = service;
    this.stateStore = stateStore;
    this.options = options;
    this.shsUrl = shsUrl;
    this.eventLogExporter = eventLogExporter;
    this.eventLogDir = eventLogDir;
    this.hadoopConf = hadoopConf;
    this.trustManagerProvider = trustManagerProvider;
    this.isSslEnabled = isSslEnabled;
    this.isSpark1 = isSpark1;
    this.cdhVersion = cdhVersion;
  }

  public boolean isSecure() {
    return isSecure;
  }

  public Service getService() {
    return service;
  }

  /**
   * Not cached: asks the service for its name on each call, and throws NullPointerException if the
   * service was null.
   */
  public String getServiceName() {
    return service.getName();
  }

  public ExtractorStateStore getStateStore() {
    return stateStore;
  }

  public CdhExtractorOptions getOptions() {
    return options;
  }

  public String getShsUrl() {
    return shsUrl;
  }

  public CdxExporter<File> getEventLogExporter() {
    return eventLogExporter;
  }

  public String getEventLogDir() {
    return eventLogDir;
  }

  public HadoopConfiguration getHadoopConf() {
    return hadoopConf;
  }

  public TrustManagerProvider getTrustManagerProvider() {
    return trustManagerProvider;
  }

  public boolean isSslEnabled() {
    return isSslEnabled;
  }

  public boolean isSpark1() {
    return isSpark1;
  }

  /**
   * The cluster's full version, e.g. "7.1.7"; on HDP the configured executor version.
   */
  public String getCdhVersion() {
    return cdhVersion;
  }
}
