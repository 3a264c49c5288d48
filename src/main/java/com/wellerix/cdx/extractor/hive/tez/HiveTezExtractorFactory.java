/*
 * Collects Hive-on-Tez history for a cluster service by building polling tasks, reached either
 * through the CM API path or the HDP path. Both paths resolve a Service and Cluster and then share
 * one private builder. The builder registers stats and turns off Hadoop filesystem caching in the
 * given configuration. It returns no tasks when sigma extraction is off or the Tez proto-history
 * settings are missing. Otherwise it returns two wrapped tasks, a Tez poller and a Hive poller,
 * which read the same history directory but export to separate streams through their own
 * exporters.
 */
package com.wellerix.cdx.extractor.hive.tez;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.client.ExporterFactory;
import com.wellerix.cdx.extractor.AbstractCmServiceExtractorFactory;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ClusterManager;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.HdpServiceExtractorFactory;
import com.wellerix.cdx.extractor.ServiceManager;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.DefaultStreams;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.util.CdxExporterFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HiveTezExtractorFactory extends AbstractCmServiceExtractorFactory implements HdpServiceExtractorFactory {

  private static final Logger LOG = LoggerFactory.getLogger(HiveTezExtractorFactory.class);

  private final CdhExtractorOptions options;
  private final ExtractorStateStore stateStore;
  private final ClusterManager clusterManager;
  private final ServiceManager serviceManager;
  private final ExporterFactory cdxFactory;

  @Autowired
  public HiveTezExtractorFactory(ExtractorStateStore stateStore,
                                 CdhExtractorOptions options,
                                 ClusterManager clusterManager,
                                 ServiceManager serviceManager) {
    this.options = options;
    this.stateStore = stateStore;
    this.clusterManager = clusterManager;
    this.serviceManager = serviceManager;
    // One exporter factory is built from the configured exporter type and reused for every
    // exporter this class creates.
    this.cdxFactory = new ExporterFactory(options.getExporterType());
  }

  /**
   * Both conditions must hold, and the service type must equal the HIVE_ON_TEZ enum name exactly.
   */
  @Override
  public boolean isCompatible(CmApiClient client, ApiCluster cluster, ApiService service) {
    // HIVE_ON_TEZ service requires CDH 7.0.0 or later
    return !Release.parse("CDH", cluster.getFullVersion()).lessThan(CdhReleases.CDH7_0_0) &&
        ServiceType.HIVE_ON_TEZ.name().equals(service.getType());
  }

  @Override
  @SuppressWarnings("unchecked")
  protected List<Runnable> getServiceExtractionTasks(CmApiClient client,
                                                     ApiCluster apiCluster,
                                                     ApiService apiService,
                                                     HadoopConfiguration config) {
    // The CM path creates or reuses the service and cluster records from the API objects before
    // delegating to the shared builder.
    Service service = serviceManager.getOrCreateService(apiCluster, apiService, client);
    Cluster cluster = clusterManager.getOrCreateCluster(apiCluster);

    return getServiceExtractionTasks(service, cluster, config);
  }

  @Override
  public List<Runnable> getServiceExtractionTasks(HadoopConfiguration config, Cluster cluster) {
    // The HDP path has no API objects, so the service is looked up or created by cluster and by
    // this factory's service type name.
    Service service = serviceManager.getOrCreateServiceForHdp(cluster, getServiceType().name());
    return getServiceExtractionTasks(service, cluster, config);
  }

  @SuppressWarnings("unchecked")
  private List<Runnable> getServiceExtractionTasks(Service service, Cluster cluster, HadoopConfiguration config) {

    // Stats registration and the cache settings run before the option check, so they apply even
    // when sigma extraction is off.
    createStatsIfAbsent(service.getName());
    // This changes the caller's config object, and that same object is then passed into both
    // contexts below.
    disableFsCache(config);
    if (!options.shouldExtractSigmaData()) {
      // A mutable empty list is returned here, while the missing-config branch returns an
      // immutable one.
      return Lists.newArrayList();
    }

    if (checkTezConfig(config)) {
      LOG.debug("Creating Hive on Tez extractor");
      // Tez event stream
      CdxExporter<File> tezHistoryExporter = CdxExporterFactory.createExporterWithSimpleFileRecordStore(
          DefaultStreams.HIVE_TEZ_APPS, cdxFactory, options, cluster, service);
      // Both contexts get the same lookback days (1 when the key is unset), proto base dir,
      // default filesystem, state store and service. Only the exporter differs: HIVE_TEZ_APPS here
      // and HIVE_APPS for the Hive context.
      HiveTezExtractorContext tezExtractorContext =
          new HiveTezExtractorContext(
              config.getLong("tez.activity.history.max.back.track.days", 1L),
              config.getString("tez.history.logging.proto-base-dir"), config.getString("fs.defaultFS"),
              config, options, tezHistoryExporter, stateStore, service);

      // Hive event stream
      LOG.debug("Creating Hive extractor");
      CdxExporter<File> hiveHistoryExporter = CdxExporterFactory.createExporterWithSimpleFileRecordStore(
          DefaultStreams.HIVE_APPS, cdxFactory, options, cluster, service);
      HiveExtractorContext hiveExtractorContext =
          new HiveExtractorContext(
              config.getLong("tez.activity.history.max.back.track.days", 1L),
              config.getString("tez.history.logging.proto-base-dir"), config.getString("fs.defaultFS"),
              config, options, hiveHistoryExporter, stateStore, service);

      // The Tez poller is added first and the Hive poller second, each wrapped under the service
      // name.
      List<Runnable> taskList = new ArrayList<>(2);
      taskList.add(wrapExtractionTask(service.getName(), new HiveTezPoller(tezExtractorContext)));
      taskList.add(wrapExtractionTask(service.getName(), new HivePoller(hiveExtractorContext)));
      return taskList;
    } else {
      LOG.warn("Missing config for service {}; need settings {}. Will retry.", service.getName(),
          Arrays.asList("tez.history.logging.service.class", "tez.history.logging.proto-base-dir",
              "fs.defaultFS").toString());
      return Collections.emptyList();
    }
  }

  /**
   * All three keys must be present, and the logging service class must be exactly the Tez proto
   * history logger. containsKey runs before getString, so equals is never called on an absent
   * value.
   */
  private boolean checkTezConfig(HadoopConfiguration config) {
    return config.containsKey("tez.history.logging.service.class")
        && config.getString("tez.history.logging.service.class")
            .equals("org.apache.tez.dag.history.logging.proto.ProtoHistoryLoggingService")
        && config.containsKey("tez.history.logging.proto-base-dir")
        && config.containsKey("fs.defaultFS");
  }

  /**
   * In Hadoop, setting fs.<scheme>.impl.disable.cache to true makes FileSystem.get return a new
   * instance instead of a shared cached one; this is done for the hdfs and s3 schemes.
   */
  private void disableFsCache(HadoopConfiguration config) {
    config.setProperty("fs.hdfs.impl.disable.cache", "true");
    config.setProperty("fs.s3.impl.disable.cache", "true");
  }

  @Override
  public ServiceType getServiceType() {
    return ServiceType.HIVE_ON_TEZ;
  }
}
