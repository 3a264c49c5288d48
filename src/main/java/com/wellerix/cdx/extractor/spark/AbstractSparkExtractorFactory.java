/*
 * Builds the Spark extraction tasks for a cluster that is reached either through the CM API client
 * or through HDP configuration properties. isCompatible screens CM services by cluster version,
 * service type and history server roles. Each public getServiceExtractionTasks gathers the event
 * log directory, SSL flag, history server URL and Service/Cluster records from its own source,
 * then hands them to one private builder. That builder returns nothing unless Sigma data
 * extraction is on; otherwise it wraps a SparkPoller, plus a SafariSparkPoller when Safari
 * analysis is enabled, around one shared context. Subclasses supply the history server role type,
 * event log stream and Spark 1 flag.
 */
package com.wellerix.cdx.extractor.spark;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.client.ExporterFactory;
import com.wellerix.cdx.extractor.AbstractCmServiceExtractorFactory;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ClusterManager;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.HdpExtractorOptions;
import com.wellerix.cdx.extractor.HdpServiceExtractorFactory;
import com.wellerix.cdx.extractor.ServiceManager;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.ssl.TrustManagerProvider;
import com.wellerix.cdx.extractor.util.CdxExporterFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.version.VersionString;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Common implementation for the Spark extractor factories, for both CM and HDP
 * managed clusters.
 */
public abstract class AbstractSparkExtractorFactory extends AbstractCmServiceExtractorFactory implements HdpServiceExtractorFactory {

  private final static Logger LOG = LoggerFactory.getLogger(AbstractSparkExtractorFactory.class);

  private final ExtractorStateStore stateStore;
  protected final CdhExtractorOptions options;
  protected final HdpExtractorOptions hdpExtractorOptions;

  private final ServiceManager serviceManager;
  private final ExporterFactory cdxFactory;
  private final ClusterManager clusterManager;
  private final TrustManagerProvider tMgrProvider;

  /**
   * Clusters whose full version compares below this value are reported as incompatible.
   */
  private static final VersionString MIN_VERSION = VersionString.of("5.7");

  protected abstract String getShsRoleType();
  protected abstract String getEventLogStream();
  protected abstract boolean isSpark1();

  protected AbstractSparkExtractorFactory(ExtractorStateStore stateStore, CdhExtractorOptions options,
      ClusterManager clusterManager, ServiceManager serviceManager, TrustManagerProvider tMgrProvider) {
    this.stateStore = stateStore;
    this.options = options;
    this.serviceManager = serviceManager;
    this.clusterManager = clusterManager;
    // Built once from the options' exporter type and reused for every exporter that this factory
    // creates.
    this.cdxFactory = new ExporterFactory(options.getExporterType());
    this.tMgrProvider = tMgrProvider;
    this.hdpExtractorOptions = options.getHdpExtractorOptions();
  }


  @Override
  public boolean isCompatible(CmApiClient client, ApiCluster cluster, ApiService service) {
    VersionString clusterVersion = VersionString.of(cluster.getFullVersion());
    // The version is checked first, so older clusters are rejected before any role lookup reaches
    // the CM API.
    if (clusterVersion.compareTo(MIN_VERSION) < 0) {
      return false;
    }

    if (!getServiceType().name().equals(service.getType())) {
      return false;
    }

    // The service is compatible only when the history server role lookup returns at least one
    // role; an empty result is logged and rejected.
    if (!client.getRolesByType(service, getShsRoleType(), true).isEmpty()) {
      return true;
    }

    LOG.info("SoY service {} does not have a running SHS.", service.getName());
    return false;
  }

  @Override
  protected List<Runnable> getServiceExtractionTasks(final CmApiClient client, final ApiCluster apiCluster,
      final ApiService apiService, final HadoopConfiguration config) {
    String eventLogDir = SparkExtractorUtils.getEventLogDir(client, apiService);
    // getOnlyElement throws when the lookup returns zero roles or more than one, so this path
    // needs exactly one history server, while isCompatible only checks for a non-empty result.
    ApiRole shs = Iterables.getOnlyElement(client.getRolesByType(apiService, getShsRoleType(), true));
    boolean isSslEnabled = SparkExtractorUtils.isSslEnabled(client, shs);
    String shsUrl = SparkExtractorUtils.formShsUrl(client, shs, isSslEnabled);
    Service service = serviceManager.getOrCreateService(apiCluster, apiService, client);
    Cluster cluster = clusterManager.getOrCreateCluster(apiCluster);
    // On this CM path the secure flag comes from config.isSecure(); the HDP path reads a Kerberos
    // property instead.
    return getServiceExtractionTasks(cluster, service, config, eventLogDir, config.isSecure(),
        isSslEnabled, shsUrl);
  }

  @Override
  public List<Runnable> getServiceExtractionTasks(HadoopConfiguration config, Cluster cluster) {
    String shsUrlFromConfig = config.getString("spark.yarn.historyServer.address");
    String eventLogDir = config.getString("spark.eventLog.dir");
    String errorFormat = "%s has invalid value '%s'";
    // A null or empty value fails with IllegalArgumentException, for example "spark.eventLog.dir
    // has invalid value 'null'".
    Preconditions.checkArgument(!Strings.isNullOrEmpty(shsUrlFromConfig), errorFormat, "spark.yarn.historyServer.address", shsUrlFromConfig);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(eventLogDir), errorFormat, "spark.eventLog.dir", eventLogDir);
    // On HDP the SSL flag comes from the per-cluster extractor options rather than from the
    // history server's own settings.
    boolean isSslEnabled = hdpExtractorOptions.isHdpSparkSSLEnabled(cluster.getName());
    String shsUrl = SparkExtractorUtils.formShsUrl(shsUrlFromConfig, isSslEnabled);
    Service service = serviceManager.getOrCreateServiceForHdp(cluster, getServiceType().name());
    return getServiceExtractionTasks(cluster, service, config, eventLogDir,
        config.getBoolean("spark.history.kerberos.enabled", false), isSslEnabled, shsUrl);
  }

  /**
   * Common method for HDP/CM pollers. Creates the list of pollers for the service, adding the Safari
   * poller when Safari analysis extraction is enabled.
   */
  private List<Runnable> getServiceExtractionTasks(final Cluster cluster,
      final Service service, final HadoopConfiguration config, final String eventLogDir, boolean isSecure, boolean isSslEnabled, String shsUrl) {
    // With extraction off, no stats entry, exporter or context is created for the service.
    if (!options.shouldExtractSigmaData()) {
      return ImmutableList.of();
    }
    // Stats are keyed by the service name, the same name that each task is wrapped with below.
    createStatsIfAbsent(service.getName());

    // Event log files are exported under the subclass's stream, limited by the poller's maximum
    // lookback and the discard-file retention period from the options.
    CdxExporter<File> eventLogProducer = CdxExporterFactory.createExporterWithSimpleFileRecordStore(
        getEventLogStream(),
        cdxFactory, options, cluster, service, options.getShsPollerMaxLookbackPeriod(),
        options.getDiscardFilesRentionPeriod());
    // One context is shared by both pollers, so they use the same exporter, state store and
    // history server URL.
    SparkExtractorContext context = new SparkExtractorContext(isSecure, service, stateStore, options,
        shsUrl, eventLogProducer, eventLogDir, config, tMgrProvider, isSslEnabled, isSpark1(), cluster.getVersion());
    LOG.debug("Creating extractor for {} service.", getServiceType().name());
    if (options.isSafariAnalysisExtractionEnabled()) {
      LOG.info("Safari Analysis is enabled.");
      return Lists.newArrayList(wrapExtractionTask(service.getName(), new SparkPoller(context)),
          wrapExtractionTask(service.getName(), new SafariSparkPoller(context, new SafariVerificationHelper(context))));
    } else {
      LOG.info("Safari Analysis is not enabled");
    }

    return Lists.newArrayList(wrapExtractionTask(service.getName(), new SparkPoller(context)));
  }

}
