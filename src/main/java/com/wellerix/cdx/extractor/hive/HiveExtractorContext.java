/*
 * Carries everything one Hive extraction run needs: the Hadoop configuration, service, options,
 * state store, id generator, exporter and statistics objects. The factory builds one context per
 * extraction task, and the shim and the reflectively loaded extractor take their dependencies from
 * it.
 */
package com.wellerix.cdx.extractor.hive;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.hive.HMetastoreEntity;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;

public class HiveExtractorContext {
  private final HadoopConfiguration config;
  private final Service service;
  private final CdhExtractorOptions options;
  private final HiveIdGenerator hiveIdGenerator;
  private final ExtractorStateStore stateStore;
  private final CdxExporter<HMetastoreEntity> exporter;
  /**
   * Each context owns its own reporter, so every context starts from zero counts. The counters
   * passed in are the single instance the factory shares across all the contexts it builds.
   */
  private final HiveExtractorReporter reporter;
  private final HiveCounters counters;

  public HiveExtractorContext(
      HadoopConfiguration config, Service service,
      ExtractorStateStore stateStore, CdhExtractorOptions options,
      HiveIdGenerator hiveIdGenerator, HiveCounters counters,
      CdxExporter<HMetastoreEntity> exporter) {
    this.config = config;
    this.service = service;
    this.options = options;
    this.hiveIdGenerator = hiveIdGenerator;
    this.stateStore = stateStore;
    this.exporter = exporter;
    this.reporter = new HiveExtractorReporter();
    this.counters = counters;
  }

  public HiveCounters getCounters() {
    return counters;
  }

  public HadoopConfiguration getConfig() {
    return config;
  }

  public CdhExtractorOptions getOptions() {
    return options;
  }

  public HiveIdGenerator getHiveIdGenerator() {
    return hiveIdGenerator;
  }

  public ExtractorStateStore getStateStore() {
    return stateStore;
  }

  public HiveExtractorReporter getReporter() {
    return reporter;
  }

  public Service getService() {
    return service;
  }

  public CdxExporter<HMetastoreEntity> getExporter() {
    return exporter;
  }
}
