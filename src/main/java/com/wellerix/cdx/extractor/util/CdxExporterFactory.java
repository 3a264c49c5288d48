/*
 * Builds exporters for a stream through several overloads that all end in newExporter, which
 * assembles an ExporterConfig and hands it to the given factory. The overloads differ in the
 * schema classes they pass (one class, a collection, or File) and in the record store type: local
 * serializing for typed records, simple file for whole files. They also differ in whether
 * overrides, a cluster and a service are given. The options supply the base properties, CM id and
 * discard directory; a non-null cluster or service adds its identity fields.
 */
package com.wellerix.cdx.extractor.util;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.client.ExporterConfig;
import com.wellerix.cdx.client.ExporterFactory;
import com.wellerix.cdx.client.impl.bulk.CdxBulkExporter.RecordStoreType;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cmf.version.VersionString;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collection;
import java.util.Properties;

/**
 * Builds exporters for a stream from the extractor options and the cluster and service the records
 * belong to.
 */
public class CdxExporterFactory {

  /**
   * The overrides replace the option values for this exporter only.
   */
  public static <T> CdxExporter<T> createExporter(String streamName, ExporterFactory factory,
      CdhExtractorOptions options, Cluster cluster, Service service, Class<T> schemaClass,
      Properties overrides, long maxLookbackPeriod, long discardRetentionPeriod) {
    // The single schema class is wrapped in a one-element list, and records go to the local
    // serializing store.
    return newExporter(streamName, factory, options, cluster, service,
        ImmutableList.<Class<?>>of(schemaClass), overrides, RecordStoreType.LOCAL_SERIALIZING,
        maxLookbackPeriod, discardRetentionPeriod);
  }

  public static <T> CdxExporter<T> createExporter(String streamName, ExporterFactory factory,
      CdhExtractorOptions options, Cluster cluster, Service service, Class<T> schemaClass,
      long maxLookbackPeriod, long discardRetentionPeriod) {
    // Empty properties mean no overrides, so every value comes from the options.
    return createExporter(streamName, factory, options, cluster, service, schemaClass,
        new Properties(), maxLookbackPeriod, discardRetentionPeriod);
  }

  public static <T> CdxExporter<T> createExporter(String streamName, ExporterFactory factory,
      CdhExtractorOptions options, Cluster cluster, Service service,
      Collection<Class<? extends T>> schemaClasses, long maxLookbackPeriod,
      long discardRetentionPeriod) {
    // copyOf takes a snapshot, so later changes to the caller's collection do not reach the
    // config; Guava's ImmutableList rejects null elements with NullPointerException.
    return newExporter(streamName, factory, options, cluster, service,
        ImmutableList.<Class<?>>copyOf(schemaClasses), new Properties(),
        RecordStoreType.LOCAL_SERIALIZING, maxLookbackPeriod, discardRetentionPeriod);
  }

  /**
   * For streams that belong to no cluster or service.
   */
  public static <T> CdxExporter<T> createExporter(String streamName, ExporterFactory factory,
      CdhExtractorOptions options, Class<T> schemaClass, long maxLookbackPeriod,
      long discardRetentionPeriod) {
    // Null cluster and service make newExporter skip both identity blocks, leaving those config
    // fields unset.
    return createExporter(streamName, factory, options, null, null, schemaClass,
        maxLookbackPeriod, discardRetentionPeriod);
  }

  /**
   * The exporter takes whole files (tarballs, say) and uploads them as they are.
   */
  public static CdxExporter<File> createExporterWithSimpleFileRecordStore(String streamName,
      ExporterFactory factory, CdhExtractorOptions options, Cluster cluster, Service service,
      long maxLookbackPeriod, long discardRetentionPeriod) {
    return newExporter(streamName, factory, options, cluster, service,
        ImmutableList.<Class<?>>of(File.class), new Properties(), RecordStoreType.SIMPLE_FILE,
        maxLookbackPeriod, discardRetentionPeriod);
  }

  public static CdxExporter<File> createExporterWithSimpleFileRecordStore(String streamName,
      ExporterFactory factory, CdhExtractorOptions options, Cluster cluster, Service service) {
    // Falls back to the config's default maximum lookback and the options' discard retention
    // period.
    return createExporterWithSimpleFileRecordStore(streamName, factory, options, cluster, service,
        ExporterConfig.DEFAULT_MAX_LOOK_BACK, options.getDiscardFilesRentionPeriod());
  }

  private static <T> CdxExporter<T> newExporter(String streamName, ExporterFactory factory,
      CdhExtractorOptions options, Cluster cluster, Service service,
      Collection<Class<?>> schemaClasses, Properties overrides, RecordStoreType storeType,
      long maxLookbackPeriod, long discardRetentionPeriod) {
    // Fresh properties for every exporter: the config keeps them and the overrides change them.
    Properties props = ExporterConfigUtil.getExporterConfig(options);
    // putAll runs after the option values load, so an override replaces the option value for the
    // same key while other keys keep theirs. Example: if the options give a key 10 and the
    // overrides give it 20, the config sees 20.
    props.putAll(overrides);
    ExporterConfig config = new ExporterConfig(props);
    config.setCmId(options.getCmId());
    if (cluster != null) {
      config.setClusterId(cluster.getCdxId());
      config.setCmClusterUuid(cluster.getCmUuid());
      config.setClusterDisplayName(cluster.getDisplayName());
      // The cluster's version string is parsed here, and the version is set only when a cluster is
      // given.
      config.setVersion(VersionString.of(cluster.getVersion()));
    }
    if (service != null) {
      config.setServiceId(service.getCdxId());
      config.setServiceType(service.getType());
      config.setServiceName(service.getName());
    }
    config.setSchemaClasses(schemaClasses);
    config.setStoreType(storeType);
    config.setDiscardDirectoryRoot(options.getDiscardDirectoryRoot());
    config.setMaxLookbackPeriod(maxLookbackPeriod);
    config.setMaxRetentionPeriodForDiscardedFiles(discardRetentionPeriod);
    return factory.newExporter(streamName, config);
  }
}
