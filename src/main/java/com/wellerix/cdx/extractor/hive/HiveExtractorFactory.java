/*
 * Decides which cluster services get Hive metadata extraction and builds the tasks that perform
 * it. For a compatible Hive service it resolves the cluster and service and records the metastore
 * thrift URI. It then wraps a new exporter and the shared dependencies in a HiveExtractorContext,
 * run by a HiveExtractorShim. One HiveCounters instance is registered with the platform MBean
 * server at construction and shared by every task, so JMX shows per-service results.
 */
package com.wellerix.cdx.extractor.hive;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.client.ExporterFactory;
import com.wellerix.cdx.extractor.AbstractCmServiceExtractorFactory;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ClusterManager;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.ServiceManager;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.DefaultStreams;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.model.hive.HColumn;
import com.wellerix.cdx.extractor.model.hive.HDatabase;
import com.wellerix.cdx.extractor.model.hive.HMetastoreEntity;
import com.wellerix.cdx.extractor.model.hive.HPartition;
import com.wellerix.cdx.extractor.model.hive.HTable;
import com.wellerix.cdx.extractor.model.hive.HView;
import com.wellerix.cdx.extractor.util.CdxExporterFactory;
import com.wellerix.cdx.extractor.util.LocalFileTableReader;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HiveExtractorFactory extends AbstractCmServiceExtractorFactory {
  public static final String HIVE_METASTORE_URI_PROP = "hive.metastore.uris";
  private final HiveIdGenerator hiveIdGenerator;
  private final HiveCounters counters;
  private static final Logger LOG = LoggerFactory.getLogger(HiveExtractorFactory.class);
  private final CdhExtractorOptions options;
  private final ExtractorStateStore stateStore;
  private final ClusterManager clusterManager;
  private final ServiceManager serviceManager;
  private final ExporterFactory cdxFactory;

  @Autowired
  public HiveExtractorFactory(ExtractorStateStore stateStore, CdhExtractorOptions options,
                              HiveIdGenerator hiveIdGenerator, ClusterManager clusterManager,
                              ServiceManager serviceManager) {
    this.options = options;
    this.stateStore = stateStore;
    this.clusterManager = clusterManager;
    this.serviceManager = serviceManager;
    // The exporter factory is chosen once from the configured exporter type and reused for every
    // exporter created here.
    this.cdxFactory = new ExporterFactory(options.getExporterType());

    //Initialize JMX
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    this.counters = new HiveCounters();
    // A registration failure is only logged, and construction continues. This includes a second
    // registration under the same ObjectName in one JVM. In that case the counters are still
    // updated but are not visible through JMX.
    try {
      mbs.registerMBean(counters, new ObjectName(HiveExtractorMXBean.NAME));
    } catch (Exception ex) {
      LOG.error("Unable to register jmx beans.");
    }
    this.hiveIdGenerator = hiveIdGenerator;
  }

  @Override
  public boolean isCompatible(CmApiClient client, ApiCluster cluster, ApiService service) {
    // Versions below CDH 5.0.0 are rejected before the service type is checked. For example, a
    // cluster reporting 4.7.0 returns false even for a Hive service.
    if (Release.parse("CDH", cluster.getFullVersion()).lessThan(CdhReleases.CDH5_0_0)) {
      return false;
    }
    return ServiceType.HIVE.name().equals(service.getType());
  }

  @Override
  public boolean isReadyForShutdown(long lastActivityTime) {
    // With navigation data extraction disabled there is no pending work, so shutdown may proceed
    // at once. Otherwise it waits until the local table reader reports nothing left to extract.
    if (!options.shouldExtractNavData()){
      return true;
    }

    LocalFileTableReader reader = new LocalFileTableReader(options);
    return !reader.hasTablesToExtract();
  }

  @Override
  protected List<Runnable> getServiceExtractionTasks(
      CmApiClient client, ApiCluster apiCluster, ApiService apiService, HadoopConfiguration config) {
    // Called before the options check, so it runs for the service even when extraction is disabled
    // and no task is returned.
    createStatsIfAbsent(apiService.getName());

    if (!options.shouldExtractNavData()){
      return Lists.newArrayList();
    }

    Cluster cluster = clusterManager.getOrCreateCluster(apiCluster);
    Service hiveService = serviceManager.getOrCreateService(apiCluster, apiService, client);

    hiveService.setServiceUrl(getThriftUrl(config));

    // The extractor receives the service template rather than hiveService itself. The shim later
    // keys the counters on this template's name.
    Service hms = hiveService.getServiceTemplate();
    return Collections.singletonList(createExtractor(config, cluster, hms));
  }

  @VisibleForTesting
  String getThriftUrl(HadoopConfiguration config) {
    return config.getString(HIVE_METASTORE_URI_PROP);
  }

  private HiveExtractorShim createExtractor(HadoopConfiguration config, Cluster cluster, Service service) {
    LOG.debug("Creating extractor for {} service.", service.getType());

    // Each task gets its own exporter, writing to the Hive metastore stream with the schema
    // classes below and the configured discard-file retention period.
    CdxExporter<HMetastoreEntity> exporter = CdxExporterFactory
        .createExporter(DefaultStreams.HIVE_METASTORE, cdxFactory, options, cluster, service,
                        getSchemaClasses(), -1, options.getDiscardFilesRentionPeriod());

    return new HiveExtractorShim(new HiveExtractorContext(config, service, stateStore,
                                                          getOptions(), hiveIdGenerator, counters, exporter));
  }

  /**
   * Lists the entity classes handed to the exporter as its schema, from databases down to
   * partitions.
   */
  private Collection<Class<? extends HMetastoreEntity>> getSchemaClasses() {
    Collection<Class<? extends HMetastoreEntity>> schemaClasses = Lists.newArrayList();
    schemaClasses.add(HDatabase.class);
    schemaClasses.add(HDatabase.class);
    schemaClasses.add(HTable.class);
    schemaClasses.add(HColumn.class);
    schemaClasses.add(HView.class);
    schemaClasses.add(HPartition.class);
    return schemaClasses;
  }

  private CdhExtractorOptions getOptions() {
    return this.options;
  }
}
