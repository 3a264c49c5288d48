/*
 * Builds Oozie extraction tasks for a service found either through the cluster-manager API or from
 * a Hadoop configuration on the HDP path. Both paths resolve a service, an Oozie base URL and a
 * cluster, then meet in the private getServiceExtractionTasks, which creates stats and wraps one
 * OozieExtractorShim. The constructor creates one OozieCounters and registers it as a platform
 * MBean, and every extractor this factory builds shares that instance.
 */
package com.wellerix.cdx.extractor.oozie;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.client.ExporterConfig;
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
import com.wellerix.cdx.extractor.model.OozieWorkflowJob;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.util.CdxExporterFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds Oozie extractors.
 */
@Component
public class OozieExtractorFactory extends AbstractCmServiceExtractorFactory implements HdpServiceExtractorFactory {
  @VisibleForTesting
  static final String OOZIE_SERVICE_TYPE = "OOZIE";
  @VisibleForTesting
  static final String OOZIE_SERVER_ROLE_TYPE = "OOZIE_SERVER";
  @VisibleForTesting
  static final String OOZIE_HTTP_PORT_CONFIG_NAME = "oozie_http_port";
  @VisibleForTesting
  static final String OOZIE_HTTPS_PORT_CONFIG_NAME = "oozie_https_port";

  private static final Logger LOG = LoggerFactory.getLogger(OozieExtractorFactory.class);


  private final CdhExtractorOptions options;
  private final ExtractorStateStore stateStore;
  private final OozieIdGenerator oozieIdGenerator;
  private final OozieCounters counters;

  private ClusterManager clusterManager;

  private final ServiceManager serviceManager;

  private ExporterFactory cdxFactory;

  @Autowired
  public OozieExtractorFactory(ExtractorStateStore stateStore,
                               CdhExtractorOptions options, OozieIdGenerator oozieIdGenerator, ClusterManager clusterManager, ServiceManager serviceManager) {
    this.options = options;
    this.stateStore = stateStore;
    this.clusterManager = clusterManager;
    this.serviceManager = serviceManager;
    // Built once from the configured exporter type and reused for every exporter that
    // createExtractor makes.
    this.cdxFactory = new ExporterFactory(options.getExporterType());
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    this.counters = new OozieCounters();
    // A registration failure, such as the ObjectName already being registered, is only logged;
    // construction continues and counters are still updated, just not visible over JMX.
    try {
      mbs.registerMBean(counters, new ObjectName(OozieExtractorMXBean.NAME));
    } catch (Exception ex) {
      LOG.error("Unable to register jmx beans...", ex);
    }
    this.oozieIdGenerator = oozieIdGenerator;
  }

  @Override
  public boolean isCompatible(CmApiClient client, ApiCluster cluster, ApiService service) {

    // The version check runs first, so a cluster whose full version parses below CDH 5.0.0 is
    // rejected whatever the service type.
    if (Release.parse("CDH", cluster.getFullVersion()).lessThan(CdhReleases.CDH5_0_0)) {
      return false;
    }

    if (!OOZIE_SERVICE_TYPE.equals(service.getType())) {
      return false;
    }

    // is there an oozie server role
    return !client.getRolesByType(service, OOZIE_SERVER_ROLE_TYPE, true).isEmpty();
  }

  @Override
  protected List<Runnable> getServiceExtractionTasks(CmApiClient client,
                                                     ApiCluster apiCluster, ApiService apiService,
                                                     HadoopConfiguration config) {


    Cluster cluster = clusterManager.getOrCreateCluster(apiCluster);

    Service service = serviceManager.getOrCreateService(apiCluster, apiService, client);

    String url = getUrl(client, apiService);
    // The URL is set on the service before the tasks are built, so the context and exporter see a
    // service that already carries it.
    service.setServiceUrl(url);

    return getServiceExtractionTasks(service, cluster, url);
  }

  @VisibleForTesting
  String getUrl(CmApiClient client, ApiService service) {

    // Assumes at least one OOZIE_SERVER role, as isCompatible checks; with several roles only the
    // first the iterator returns is used.
    ApiRole role = client.getRolesByType(service, OOZIE_SERVER_ROLE_TYPE, true).iterator().next();

    final ApiHost host = client.getHostById(role.getHostRef().getHostId());
    // A missing host fails here with NullPointerException rather than later at getHostname.
    Preconditions.checkNotNull(host);
    final String hostname = host.getHostname();

    final String protocol;
    final String portPropertyName;
    // parseBoolean gives false for null or any value other than "true" in any case, so an unset
    // oozie_use_ssl selects http and the HTTP port.
    boolean isSslEnabled = Boolean.parseBoolean(client.getServiceConfig(service, "oozie_use_ssl"));
    if (isSslEnabled) {
      protocol = "https";
      portPropertyName = OOZIE_HTTPS_PORT_CONFIG_NAME;
    } else {
      protocol = "http";
      portPropertyName = OOZIE_HTTP_PORT_CONFIG_NAME;
    }

    final String port = client.getRoleConfig(role, portPropertyName);
    return String.format("%s://%s:%s", protocol, hostname, port);
  }

  @VisibleForTesting
  OozieExtractorShim createExtractor(String url, Cluster cluster, Service service) {
    LOG.debug("Creating extractor for {} service.", OOZIE_SERVICE_TYPE);


    // Each call makes a new context, and so a new reporter, plus a new exporter for the
    // OOZIE_WORKFLOWS stream. The factory's counters, ID generator, state store and options are
    // shared.
    return new OozieExtractorShim(
            new OozieExtractorContext(oozieIdGenerator, service, stateStore, options, url, counters,
                    CdxExporterFactory.createExporter(DefaultStreams.OOZIE_WORKFLOWS, cdxFactory, options,
                            cluster, service, OozieWorkflowJob.class, ExporterConfig.DEFAULT_MAX_LOOK_BACK, options.getDiscardFilesRentionPeriod())));
  }

  @Override
  public List<Runnable> getServiceExtractionTasks(HadoopConfiguration config, Cluster cluster) {
    // On this path the service is found by cluster and the OOZIE type name, not through the
    // cluster-manager API.
    Service service = serviceManager.getOrCreateServiceForHdp(cluster, getServiceType().name());

    String url = config.getString("oozie.base.url");
    // A missing or empty oozie.base.url throws IllegalArgumentException here, so no task is
    // returned.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(url),
            "Oozie base URL wasn't found in configuration %s. Skipping extraction.",
            "oozie.base.url");

    return getServiceExtractionTasks(service, cluster, url);
  }

  @Override
  public ServiceType getServiceType() {
    return ServiceType.OOZIE;
  }

  private List<Runnable> getServiceExtractionTasks(Service service, Cluster cluster, String url) {
    // The stats entry is created before the task is wrapped; both use the service name, and the
    // list always holds exactly one task.
    createStatsIfAbsent(service.getName());
    return Lists.<Runnable>newArrayList(
            wrapExtractionTask(service.getName(), createExtractor(url, cluster, service)));
  }
}
