/*
 * Builds the runnable extraction tasks for each configured HDP cluster, covering the services
 * whose configuration files are found on disk. The constructor turns the cluster names in the
 * options into Cluster records. For each cluster it also works out the config directory of every
 * supported service type. It then checks each cluster's name, UUID and core Hadoop files, and
 * fails bean creation if any check fails. On each getTasks call, every cluster is paired with
 * every service factory. A service's YARN directory is merged with its own config, and the
 * factory's tasks are wrapped into one CdhClientExtractionTask. That task carries the principal
 * and keytab, and the keytab is shared between the services of one cluster through cachedKeytab.
 */
package com.wellerix.cdx.extractor;

import com.wellerix.cdx.condition.HdpCondition;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.ClusterStatus;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.util.ExtractorUtil;
import com.wellerix.cdx.extractor.util.HdpUtils;
import com.wellerix.cdx.extractor.util.SecurityUtil;
import com.wellerix.cdx.extractor.util.Util;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Creates extraction tasks to extract metadata for multiple HDP clusters.
 */
@Component
@Conditional(HdpCondition.class)
public class HdpExtractionTaskFactory implements ExtractionTaskFactory {

  private final CdhExtractorOptions cdhExtractorOptions;
  private final HdpExtractorOptions hdpExtractorOptions;

  /**
   * Only the service types listed here are collected. The file mapped to each type must exist in
   * that type's own config directory, or the service is skipped for that cluster. Factories for
   * any other type are logged at debug level and ignored.
   */
  private final Map<ServiceType, String> SERVICE_TYPE_TO_CONFIG_FILE_NAME = ImmutableMap.of(
          ServiceType.HIVE_ON_TEZ, "tez-site.xml",
          ServiceType.OOZIE, "oozie-site.xml",
          ServiceType.SPARK2_ON_YARN, "spark-defaults.conf",
          ServiceType.YARN, "yarn-site.xml"
  );

  private static final Logger LOG = LoggerFactory.getLogger(HdpExtractionTaskFactory.class);
  private final List<HdpServiceExtractorFactory> factories;
  private final CdhExecutorFactory executorFactory;
  private final List<ClusterWithDetails> clusterWithDetailsList;
  private final ServiceManager svcMgr;
  private final HdpConfigManager hdpConfigManager;


  // Cache the keytab in case of secure cluster to prevent generating it again for
  // same cluster
  private byte[] cachedKeytab;

  @Autowired
  public HdpExtractionTaskFactory(
    CdhExtractorOptions cdhExtractorOptions,
    CdhExecutorFactory executorFactory,
    List<HdpServiceExtractorFactory> factories,
    ServiceManager svcMgr,
    HdpConfigManager hdpConfigManager) {
    this.cdhExtractorOptions = cdhExtractorOptions;
    this.executorFactory = executorFactory;
    this.factories = factories;
    this.svcMgr = svcMgr;
    this.hdpConfigManager = hdpConfigManager;
    this.hdpExtractorOptions = cdhExtractorOptions.getHdpExtractorOptions();

    // Must come after hdpExtractorOptions is assigned, because building the list reads cluster
    // names, UUIDs, versions and config roots from it.
    clusterWithDetailsList = createClusterWithDetailsList();
    LOG.info("Got clusters {}", clusterWithDetailsList);
    // Any failed check throws IllegalArgumentException out of the constructor, so one bad cluster
    // entry stops the whole factory from being created.
    validateConfig();
  }

  @Override
  public List<Runnable> getTasks(Collection<Runnable> currentlyRunningTasks) {
    // While paused, no configs are read and no tasks are produced, whatever is currently running.
    if (cdhExtractorOptions.isExtractionPaused()) {
      LOG.debug("Extraction is paused");
      return Lists.newArrayList();
    }
    try {
      return createExtractionTasks(currentlyRunningTasks);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  @Override
  public ExtractionStats getExtractionStats() {
    // Stats are summed over all factories, so the result covers every cluster together, with no
    // per-cluster breakdown.
    ExtractionStats stats = new ExtractionStats();
    for (HdpServiceExtractorFactory factory : factories) {
      stats.addStats(factory.getStats());
    }
    return stats;
  }

  @Override
  public boolean isReadyForShutdown(long lastActivityTime) {
    // Shutdown is allowed only when every factory agrees; with an empty factory list allMatch
    // returns true.
    return factories.stream()
            .allMatch(f -> f.isReadyForShutdown(lastActivityTime));
  }

  /**
   * Generates extraction tasks to extract metadata for multiple HDP clusters.
   */
  @VisibleForTesting
  List<Runnable> createExtractionTasks(Collection<Runnable> currentlyRunningTasks) throws IOException {
    List<Runnable> tasks = Lists.newArrayList();
    for (ClusterWithDetails clusterWithDetails : clusterWithDetailsList) {
      // Reset per cluster so that one cluster's keytab is never handed to another cluster's tasks.
      // Within a cluster, later services receive the keytab obtained for an earlier one.
      cachedKeytab = null;

      String clusterName = clusterWithDetails.getCluster().getName();
      LOG.info("Starting collection for cluster {}.", clusterName);
      for (HdpServiceExtractorFactory factory : factories) {
        try {
          ServiceType serviceType = factory.getServiceType();

          if (SERVICE_TYPE_TO_CONFIG_FILE_NAME.containsKey(serviceType)) {
            checkConfigAndProcessService(
                    clusterWithDetails.fetchConfigPath(serviceType),
                    SERVICE_TYPE_TO_CONFIG_FILE_NAME.get(serviceType),
                    factory,
                    tasks,
                    currentlyRunningTasks,
                    clusterWithDetails);
          }
          else {
            LOG.debug("Extractor for {} will be ignored ", factory.getServiceType());
          }
        } catch (Exception e) {
          LOG.warn("Exception while processing for {} : {}", factory.getServiceType(), e, e);
        }
      }
      LOG.info("End of collection for cluster {} ", clusterName);
    }
    return tasks;
  }

  private void checkConfigAndProcessService(
          String confPath,
          String fileName,
          HdpServiceExtractorFactory factory,
          List<Runnable> tasks,
          Collection<Runnable> currentlyRunningTasks,
          ClusterWithDetails clusterWithDetails)
          throws IOException {

    LOG.info("Processing for Service {}", factory.getServiceType());

    // For example, OOZIE is collected only if oozie-site.xml is present in the cluster's Oozie
    // config directory.
    if (hdpConfigManager.isFilePresent(confPath, fileName)) {

      // The config is built only after the presence check, so missing optional services cost no
      // config loading.
      final HadoopConfiguration configuration = getServiceConfig(factory.getServiceType(), clusterWithDetails);

      processService(
              clusterWithDetails.getCluster(),
              configuration,
              factory.getServiceType(),
              factory,
              tasks,
              currentlyRunningTasks);
    }
    else {
      LOG.info(
              "{} not found in path {}. Collection will be skipped for {}",
              fileName,
              confPath,
              factory.getServiceType());

    }
  }

  private void processService(Cluster cluster, final HadoopConfiguration conf,
                              final ServiceType serviceType, HdpServiceExtractorFactory factory,
                              List<Runnable> tasks, Collection<Runnable> currentlyRunningTasks)
          throws IOException {
    // The service is looked up, or registered, under the enum constant's name, e.g. "OOZIE".
    final Service service = svcMgr.getOrCreateServiceForHdp(cluster, serviceType.name());
    // A service that still has a wrapper task running for the same cluster gets no new tasks,
    // which avoids two concurrent extractions of one service.
    if (!isProcessingService(currentlyRunningTasks, service, cluster.getName())) {
      final List<Runnable> serviceTasks = processService(cluster, conf, service, factory);
      // The inner processService returns null when the factory produced nothing, hence the
      // null-safe emptiness check.
      if (!CollectionUtils.isEmpty(serviceTasks)) {
        tasks.addAll(serviceTasks);
      }
    }
    else {
      LOG.info("Tasks are running for service {}. Skipping it.", serviceType);
    }
  }


  /**
   * @return a list of ClusterWithDetails - to be used later to generate tasks.
   * Each object has a map with the cached values of config paths, hence creating this in advance
   * reduces the frequency to call generate conf path.
   */
  @VisibleForTesting
  public List<ClusterWithDetails> createClusterWithDetailsList() {
    // Throws NullPointerException when no cluster names are configured. An empty array instead
    // gives an empty list, so no tasks are ever created.
    Preconditions.checkNotNull(hdpExtractorOptions.getHdpClusterNames());

    List<ClusterWithDetails> clusterWithConfigs = new ArrayList<>();

    String[] clusterNames = hdpExtractorOptions.getHdpClusterNames();
    for (String clusterName : clusterNames) {

      final Cluster cluster = new Cluster();
      cluster.setName(clusterName);
      cluster.setDisplayName(clusterName);
      // The same UUID is stored both as the CDX id and as the CM UUID; validateConfig checks the
      // CM UUID copy.
      cluster.setCdxId(hdpExtractorOptions.getHdpClusterUuid(clusterName));
      cluster.setVersion(hdpExtractorOptions.getHdpClusterVersionForExecutor(clusterName));
      cluster.setStatus(ClusterStatus.RUNNING);
      cluster.setMaintenanceMode(false);
      cluster.setEnvName(cdhExtractorOptions.getAltusEnvName());
      cluster.setAltusClusterName(cdhExtractorOptions.getAltusClusterName());
      cluster.setCmUuid(hdpExtractorOptions.getHdpClusterUuid(clusterName));

      // All four paths are derived from the one config root of this cluster, so each is computed
      // once here rather than on every task run.
      ClusterWithDetails clusterWithDetails = new
              ClusterWithDetails(
              cluster,
              HdpConfigManager.generateHadoopConfPath(hdpExtractorOptions.getHdpConfigPath(clusterName)),
              HdpConfigManager.generateTezConfPath(hdpExtractorOptions.getHdpConfigPath(clusterName)),
              HdpConfigManager.generateOozieConfPath(hdpExtractorOptions.getHdpConfigPath(clusterName)),
              HdpConfigManager.generateSpark2ConfPath(hdpExtractorOptions.getHdpConfigPath(clusterName))
      );
      clusterWithConfigs.add(clusterWithDetails);
    }
    return clusterWithConfigs;
  }


  private boolean isProcessingService(Collection<Runnable> currentlyRunningTasks, Service service, String clusterName) {
    // Only CdhClientExtractionTask instances are checked; any other Runnable is ignored. The
    // identity compared is built the same way as in wrapServiceExtractionTasks, so it matches
    // tasks created by this class.
    for (Runnable r : currentlyRunningTasks) {
      if (r instanceof CdhClientExtractionTask) {
        CdhClientExtractionTask t = (CdhClientExtractionTask) r;
        if (t.getService().equals(Util.getServiceIdentity(clusterName, service.getName()))) {
          return true;
        }
      }
    }
    return false;
  }

  private List<Runnable> processService(Cluster cluster, HadoopConfiguration conf,
                                        final Service service, HdpServiceExtractorFactory factory)
          throws IOException {
    List<Runnable> tasks
            = getServiceExtractionTasks(cluster, conf, factory);
    // Returning before the security step means no principal or keytab is fetched for services with
    // nothing to run.
    if (CollectionUtils.isEmpty(tasks)) {
      LOG.debug("No tasks to execute for service {}/{}.", cluster.getName(), service.getName());
      return null;
    }

    // Cache the keytab and pass on the principal and keytab
    boolean isSecure = conf.isSecure();
    // The cached keytab is passed in so the helper can reuse it for this cluster rather than
    // produce a new one.
    Pair<String, byte[]> principalAndKeyTab = SecurityUtil.getHdpPrincipalAndKeytab(
            isSecure, hdpExtractorOptions, cachedKeytab, cluster.getName());
    // Whatever keytab comes back is stored, so the next service of the same cluster passes it on
    // to the helper.
    cachedKeytab = principalAndKeyTab.getValue1();
    return wrapServiceExtractionTasks(cluster, service, conf, tasks, principalAndKeyTab);
  }

  private List<Runnable> getServiceExtractionTasks(Cluster cluster,
                                                   HadoopConfiguration conf, HdpServiceExtractorFactory factory) {
    List<Runnable> tasks = Lists.newArrayList();
    // A null or empty result from the factory leaves the returned list empty, never null.
    List<Runnable> factoryTasks = factory.getServiceExtractionTasks(conf, cluster);
    if (factoryTasks != null && !factoryTasks.isEmpty()) {
      tasks.addAll(factoryTasks);
    }
    return tasks;
  }

  /**
   * Wraps the set of tasks generated from the service with a containing task
   * whose job is to run the other tasks in a single container process.
   *
   * @param service        the service the tasks belong to
   * @param conf           Hadoop config that points to service's config
   * @param tasks          Tasks to be wrapped
   */
  private List<Runnable> wrapServiceExtractionTasks(
    Cluster cluster,
    Service service,
    HadoopConfiguration conf,
    List<Runnable> tasks,
    Pair<String, byte[]> principalAndKeyTab) {

    // All of one service's tasks go into a single wrapper, which is given the cluster version, the
    // merged config and the principal and keytab.
    Runnable task =
            new CdhClientExtractionTask(
                    Util.getServiceIdentity(cluster.getName(), service.getName()),
                    cluster.getVersion(),
                    conf, tasks, executorFactory, principalAndKeyTab.getValue0(), principalAndKeyTab.getValue1());

    // The returned list is immutable; the caller only copies its element with addAll.
    return Collections.singletonList(task);
  }

  public HadoopConfiguration getOozieConfig(String hadoopConfPath, String oozieConfPath) throws IOException {
    HadoopConfiguration conf = new HadoopConfiguration();
    // The cluster's Hadoop directory is loaded first and the Oozie directory second, both into the
    // same configuration object.
    hdpConfigManager.loadConfFromPath(conf, hadoopConfPath);

    hdpConfigManager.loadConfFromPath(conf, oozieConfPath);

    // remove oozie from oozie.base.url
    String url = conf.getString("oozie.base.url");
    if (!Strings.isNullOrEmpty(url)) {
      // Only an exact trailing "/oozie" is removed, e.g. "...:11000/oozie" becomes "...:11000". A
      // value ending in "/oozie/" is left unchanged.
      url = StringUtils.removeEnd(url, "/oozie");
      conf.setProperty("oozie.base.url", url);
    }
    return conf;
  }

  private HadoopConfiguration getServiceConfig(ServiceType serviceType, final ClusterWithDetails clusterWithDetails) throws IOException {
    final HadoopConfiguration serviceConfig;
    // The four handled cases are exactly the keys of SERVICE_TYPE_TO_CONFIG_FILE_NAME, so any type
    // reaching this switch from createExtractionTasks has a case.
    switch (serviceType) {
      case HIVE_ON_TEZ:
        // Like Oozie, Tez merges the cluster's Hadoop directory with the service's own directory.
        serviceConfig = getTezConfig(clusterWithDetails.fetchConfigPath(ServiceType.YARN), clusterWithDetails.fetchConfigPath(ServiceType.HIVE_ON_TEZ));
        break;

      case OOZIE:
        serviceConfig = getOozieConfig(clusterWithDetails.fetchConfigPath(ServiceType.YARN), clusterWithDetails.fetchConfigPath(ServiceType.OOZIE));
        break;

      case SPARK2_ON_YARN:
        serviceConfig = getSpark2Config(clusterWithDetails.fetchConfigPath(ServiceType.YARN), clusterWithDetails.fetchConfigPath(ServiceType.SPARK2_ON_YARN));
        break;

      case YARN:
        serviceConfig = getHadoopConfig(clusterWithDetails.fetchConfigPath(ServiceType.YARN));
        break;

      default:
        LOG.warn("Unhandled ServiceType {}", serviceType);
        throw new RuntimeException("Unsupported service type " + serviceType);

    }
    return serviceConfig;
  }

  private HadoopConfiguration getTezConfig(String hadoopConfPath, String tezConfPath) throws IOException {
    HadoopConfiguration conf = new HadoopConfiguration();
    hdpConfigManager.loadConfFromPath(conf, hadoopConfPath);
    hdpConfigManager.loadConfFromPath(conf, tezConfPath);

    return conf;
  }


  private HadoopConfiguration getSpark2Config(String hadoopConfPath, String spark2ConfPath) throws IOException {
    // Unlike Tez and Oozie, Spark's settings come from a properties-style file rather than a
    // config directory. That file's entries are set on top of the Hadoop config, so a Spark key
    // with the same name replaces the Hadoop value.
    HadoopConfiguration conf = hdpConfigManager.generateConfFromPath(hadoopConfPath);

    Map<String, String> sparkConf = hdpConfigManager.loadConfFile(spark2ConfPath + File.separator + "spark-defaults.conf");
    sparkConf.forEach(conf::setProperty);

    return conf;
  }


  private HadoopConfiguration getHadoopConfig(String hadoopConfPath) throws IOException {
    return hdpConfigManager.generateConfFromPath(hadoopConfPath);
  }


  /**
   * The YARN directory must hold yarn-site.xml, hdfs-site.xml and core-site.xml for every cluster,
   * even though only yarn-site.xml gates YARN collection. The first failing check stops validation
   * with its formatted message.
   */
  private void validateConfig() {
    for (ClusterWithDetails clusterWithDetails : clusterWithDetailsList) {
      String clusterName = clusterWithDetails.getCluster().getName();
      String clusterUuid = clusterWithDetails.getCluster().getCmUuid();
      String hadoopConfPath = clusterWithDetails.fetchConfigPath(ServiceType.YARN);
      Preconditions
              .checkArgument(HdpUtils.isClusterNameValid(clusterName), "Configuration %s is not a valid name.", clusterName);

      Preconditions
              .checkArgument(ExtractorUtil.isUuidValid(clusterUuid), "Cluster %s doesn't has a valid UUID %s.", clusterName, clusterUuid);

      Preconditions
              .checkArgument(hdpConfigManager.isFilePresent(hadoopConfPath, "yarn-site.xml"),
                      "Hadoop configuration file %s not found at %s for cluster %s.",
                      "yarn-site.xml", hadoopConfPath, clusterName);

      Preconditions
              .checkArgument(hdpConfigManager.isFilePresent(hadoopConfPath, "hdfs-site.xml"),
                      "Hadoop configuration file %s not found at %s for cluster %s.",
                      "hdfs-site.xml", hadoopConfPath, clusterName);

      Preconditions
              .checkArgument(hdpConfigManager.isFilePresent(hadoopConfPath, "core-site.xml"),
                      "Hadoop configuration file %s not found at %s for cluster %s.",
                      "core-site.xml", hadoopConfPath, clusterName);
    }
  }


  /**
   * Holds one cluster and the config directory per supported service type. It is built once at
   * startup and read on every task run.
   */
  @VisibleForTesting
  public static class ClusterWithDetails {
    private final Cluster cluster;
    private final Map<ServiceType, String> configPaths = new HashMap<>();

    public ClusterWithDetails(Cluster cluster,
                              String hadoopConfPath,
                              String tezConfPath,
                              String oozieConfPath,
                              String spark2ConfPath) {
      this.cluster = cluster;

      configPaths.put(ServiceType.OOZIE, oozieConfPath);
      configPaths.put(ServiceType.SPARK2_ON_YARN, spark2ConfPath);
      configPaths.put(ServiceType.YARN, hadoopConfPath);
      configPaths.put(ServiceType.HIVE_ON_TEZ, tezConfPath);
    }

    public String fetchConfigPath(ServiceType serviceType) {
      // Returns null for any service type that was not given a path in the constructor.
      return configPaths.get(serviceType);
    }

    public Cluster getCluster() {
      return cluster;
    }

    @Override
    public String toString() {
      return "ClusterWithDetails{" +
              "cluster=" + cluster.getName() +
              ", configPaths=" + configPaths +
              '}';
    }
  }
}
