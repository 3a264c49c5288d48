/*
 * Builds the YARN extraction tasks for one service, either from a CM API client or from an HDP
 * Hadoop configuration. Both public entry points resolve a log directory format, a history server
 * URL, SSL flags and the parent Cluster and Service records, then hand off to the private
 * overload. That overload creates the exporters and the two extractor contexts, then wraps a
 * job-history poller and, when sigma data is on, a resource-manager poller. The CM entry point
 * expects isCompatible to have passed, because it takes the only running history server and throws
 * if there is none or more than one.
 */
package com.wellerix.cdx.extractor.yarn;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.client.ExporterFactory;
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
import com.wellerix.cdx.extractor.model.YarnJob;
import com.wellerix.cdx.extractor.ssl.TrustManagerProvider;
import com.wellerix.cdx.extractor.util.CdxExporterFactory;
import com.wellerix.cdx.extractor.util.MRIdGenerator;
import com.wellerix.cdx.extractor.util.SslUtils;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class YarnExtractorFactory extends AbstractMRExtractorFactory implements HdpServiceExtractorFactory {

  private static final Logger LOG = LoggerFactory.getLogger(YarnExtractorFactory.class);
  /**
   * Wraps LOG with a fifteen-minute window; it is used only for the warning logged when extraction
   * is skipped for lack of an active resource manager.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15L));
  private final TrustManagerProvider tMgrProvider;
  private final ServiceManager serviceManager;
  private final ExporterFactory cdxFactory;
  private final ClusterManager clusterManager;


  @Autowired
  public YarnExtractorFactory(
      ExtractorStateStore stateStore,
      CdhExtractorOptions options,
      MRIdGenerator mrIdGenerator,
      TrustManagerProvider tMgrProvider,
      ClusterManager clusterManager,
      ServiceManager serviceManager) {
    super(stateStore, options, mrIdGenerator);
    this.tMgrProvider = tMgrProvider;
    this.clusterManager = clusterManager;
    this.serviceManager = serviceManager;
    // Built once from the configured exporter type and shared by every exporter this factory
    // creates.
    this.cdxFactory = new ExporterFactory(options.getExporterType());
  }

  @Override
  public boolean isCompatible(CmApiClient client, ApiCluster cluster, ApiService service) {
    // Compares the API's type string against the enum name "YARN", so any other service type is
    // rejected before any role lookups.
    if (!ServiceType.YARN.name().equals(service.getType())) {
      return false;
    }

    // Check if job history server is running
    if (client.getRolesByType(service, YarnExtractorUtils.HISTORY_SERVER, true).isEmpty()) {
      LOG.info("YARN service {} does not have a running job history server.", service.getName());
      return false;
    }
    // Check if resource manager is running
    else if (client.getRolesByType(service, YarnExtractorUtils.RESOURCE_MANAGER_SERVER, true).isEmpty()) {
      LOG.info("YARN service {} does not have a running resource manager server.", service.getName());
      return false;
    }
    return true;

  }

  @Override
  public List<Runnable> getServiceExtractionTasks(
      CmApiClient client, ApiCluster apiCluster,
      ApiService apiService, HadoopConfiguration config) {

    // getOnlyElement throws when the collection is empty or has more than one element;
    // isCompatible guarantees at least one.
    ApiRole historyServer = Iterables
        .getOnlyElement(client.getRolesByType(apiService, YarnExtractorUtils.HISTORY_SERVER, true));
    // Looks up node managers with the flag false, unlike the other lookups, and takes the first or
    // null; it is used only as the log-directory fallback below.
    ApiRole nodeManager =
        Iterables.getFirst(client.getRolesByType(apiService, YarnExtractorUtils.NODE_MANAGER_SERVER, false), null);
    // The service-level IFile setting wins; when it is missing or empty, the node manager role's
    // settings are used, and a null node manager leaves logsDir null.
    String logsDir = YarnExtractorUtils.formYarnLogsDirFormat(client, apiService);
    if (logsDir == null) {
      logsDir = YarnExtractorUtils.formYarnLogsDirFormat(client, nodeManager);
    }

    // The SSL flag follows HDFS's setting and is reused for both the history server URL and the
    // resource manager URL.
    boolean isSslEnabled = YarnExtractorUtils.isSslEnabled(apiCluster, apiService, client);
    long mrJobsLookbackPeriod = options.getMRJobsLookbackPeriod();
    long mrJobsMaxLookbackPeriod = options.getMRJobsMaxLookbackPeriod();

    // Create Parent Cluster.
    Cluster cluster = clusterManager.getOrCreateCluster(apiCluster);

    // Create Parent Service.
    Service service = serviceManager.getOrCreateService(apiCluster, apiService, client);

    String yarnHistoryServerUrl = YarnExtractorUtils.
        formYarnHistoryServerUrl(client, historyServer, isSslEnabled);
    service.setServiceUrl(yarnHistoryServerUrl);

    //See if you have the service started with HA or No HA. with HA we will need to
    //find out the active resource manager
    ApiRole activeResourceManager = null;
    Collection<ApiRole> resourceManagerServers =
        client.getRolesByType(apiService, YarnExtractorUtils.RESOURCE_MANAGER_SERVER, true);

    //No HA
    if (resourceManagerServers.size() == 1) {
      activeResourceManager = Iterables.getOnlyElement(resourceManagerServers);
    }
    //HA, or no resource manager running any more
    else {
      // With zero running managers the loop does nothing and the null check below skips
      // extraction; with several, the first reporting ACTIVE is chosen.
      for (ApiRole rm : resourceManagerServers) {
        if (rm.getHaStatus() == ApiRole.HaStatus.ACTIVE) {
          activeResourceManager = rm;
          break;
        }
      }

      //Couldnt find a single active resource manager. skip extraction
      if (activeResourceManager == null) {
        THROTTLED_LOG.warn("Skipping running YARN extraction tasks since no active resource"
            + " manager was found.");
        // An empty list means no tasks for this service on this call rather than an error.
        return Lists.newArrayList();
      }
    }

    String yarnResourceManagerServerUrl = YarnExtractorUtils.
        formYarnResourceManagerServerUrl(client, activeResourceManager, isSslEnabled);
    // The single HDFS-derived flag is passed as both the history server SSL flag and the resource
    // manager SSL flag.
    return getServiceExtractionTasks(cluster, service, config, logsDir, isSslEnabled, isSslEnabled,
        yarnHistoryServerUrl, yarnResourceManagerServerUrl);
  }


  /**
   * Shared by the CM and HDP paths. It returns the job-history poller first and then, when its
   * exporter exists (sigma data on), the resource-manager poller.
   */
  private List<Runnable> getServiceExtractionTasks(
      Cluster cluster, Service service, HadoopConfiguration config, String logsDir,
      boolean isSslEnabledForJhs, boolean isSslEnabledForRm,
      String yarnHistoryServerUrl, String yarnResourceManagerServerUrl) {

    // Runs before getCounters() is handed to the job context below.
    createStatsIfAbsent(service.getName());
    long mrJobsLookbackPeriod = options.getMRJobsLookbackPeriod();
    long mrJobsMaxLookbackPeriod = options.getMRJobsMaxLookbackPeriod();

    // The jobs exporter is always created, whatever the sigma data setting, using the maximum
    // lookback and the discard retention period.
    CdxExporter<YarnJob> cdxProducer = CdxExporterFactory.createExporter(DefaultStreams.YARN_JOBS,
        cdxFactory, options, cluster, service, YarnJob.class,
        mrJobsMaxLookbackPeriod, options.getDiscardFilesRentionPeriod());

    CdxExporter<File> jhistConfProducer = null;
    CdxExporter<File> yarnAppProducer = null;
    // Both file exporters exist only when sigma data is on; otherwise the job context gets a null
    // jhist exporter and the RM task is not added.
    if (options.shouldExtractSigmaData()) {
      jhistConfProducer = CdxExporterFactory
          .createExporterWithSimpleFileRecordStore(DefaultStreams.YARN_JHIST, cdxFactory, options,
              cluster, service, mrJobsMaxLookbackPeriod, options.getDiscardFilesRentionPeriod());

      yarnAppProducer = CdxExporterFactory
          .createExporterWithSimpleFileRecordStore(DefaultStreams.YARN_APPS, cdxFactory, options,
              cluster, service, mrJobsMaxLookbackPeriod, options.getDiscardFilesRentionPeriod());
    }

    YarnExtractorContext context = new YarnExtractorContext(config.isSecure(), service, stateStore,
        getCounters(), mrIdGenerator, options, isSslEnabledForJhs, tMgrProvider,
        yarnHistoryServerUrl, mrJobsLookbackPeriod, mrJobsMaxLookbackPeriod,
        cdxProducer, jhistConfProducer, config);
    // The RM context is built even when no RM task will be added; in the HDP path it carries a
    // null URL and SSL off.
    YarnRMExtractorContext rmContext = new YarnRMExtractorContext(config.isSecure(), service,
        stateStore, options, isSslEnabledForRm, tMgrProvider, yarnResourceManagerServerUrl,
        mrJobsLookbackPeriod, mrJobsMaxLookbackPeriod, yarnAppProducer,
        logsDir, config, options.isYarnLogsUploadEnabled(), options.getLogAggregationRetries());
    LOG.debug("Creating extractor for {} service.", ServiceType.YARN.name());
    List<Runnable> tasksList = Lists.newArrayList();
    // The job-history poller is always first in the list and, like the RM poller, is wrapped under
    // the service name.
    tasksList.add(wrapExtractionTask(service.getName(), createTask(context)));
    // Non-null exactly when shouldExtractSigmaData was true above.
    if (yarnAppProducer != null) {
      tasksList.add(wrapExtractionTask(service.getName(), createRMTask(rmContext)));
    }
    return tasksList;
  }

  @VisibleForTesting
  YarnPoller createTask(YarnExtractorContext context) {
    // A thread count above one picks the parallel poller; one, zero or negative picks the
    // sequential YarnPoller.
    if (options.getYarnJobExtractorsThreadCount() > 1) {
      LOG.info("Yarn Parallel extraction is enabled for yarn extractions for the service {}.",
          context.getServiceName());
      return new YarnPollerParallel(context);
    }
    LOG.info("Yarn Parallel Extraction is not enabled for the service {}.",
        context.getServiceName());
    return new YarnPoller(context);
  }

  @VisibleForTesting
  YarnRMPoller createRMTask(YarnRMExtractorContext context) {
    // The same rule as createTask, keyed on the app extractor thread count instead.
    if (options.getYarnAppExtractorsThreadCount() > 1) {
      LOG.info("Yarn Parallel App extraction is enabled for yarn extractions for service {}.",
          context.getServiceName());
      return new YarnRMPollerParallel(context);
    }
    LOG.info("Yarn Parallel App Extraction is not enabled for the service {}.",
        context.getServiceName());
    return new YarnRMPoller(context);
  }

  @Override
  public List<Runnable> getServiceExtractionTasks(HadoopConfiguration config, Cluster cluster) {
    // Builds the format from the two HDP properties, for example "/app-logs" and "logs" give
    // "/app-logs/%s/logs".
    String logsDir = YarnExtractorUtils.formYarnLogsDirFormat(
        config.getString("yarn.nodemanager.remote-app-log-dir"),
        config.getString("yarn.nodemanager.remote-app-log-dir-suffix"));
    // Only a null prefix yields null here, so this fails with IllegalArgumentException naming both
    // properties and their values.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(logsDir),
        "Yarn logs dir not found. %s = '%s', %s = '%s'",
        "yarn.nodemanager.remote-app-log-dir",
        config.getString("yarn.nodemanager.remote-app-log-dir"),
        "yarn.nodemanager.remote-app-log-dir-suffix",
        config.getString("yarn.nodemanager.remote-app-log-dir-suffix"));
    String yarnHistoryServerUrl = config.getString("yarn.log.server.url");
    yarnHistoryServerUrl = StringUtils.removeEnd(yarnHistoryServerUrl, "jobhistory/logs");
    // A null or empty value after trimming fails with IllegalArgumentException naming the
    // property.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(yarnHistoryServerUrl),
        "%s has value '%s'", "yarn.log.server.url", yarnHistoryServerUrl);
    Service service = serviceManager.getOrCreateServiceForHdp(cluster, getServiceType().name());
    // In this path SSL is judged from the history server URL itself.
    boolean isSslEnabled = SslUtils.isSslEnabled(yarnHistoryServerUrl);
    // The HDP path has no resource manager URL, so it passes null with SSL off for the RM side.
    return getServiceExtractionTasks(cluster, service, config,
        logsDir, isSslEnabled, false, yarnHistoryServerUrl, null);
  }

  @Override
  public ServiceType getServiceType() {
    return ServiceType.YARN;
  }

}
