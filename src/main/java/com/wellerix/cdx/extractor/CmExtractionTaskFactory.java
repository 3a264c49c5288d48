/*
 * Polls Cloudera Manager through a fresh CmApiClient on each getTasks call, refreshes Cluster and
 * Service models through ClusterManager and ServiceManager, and publishes cluster snapshots
 * through a lazily created exporter. For each service that has no running task, it fetches the
 * service's Hadoop client config, registers at most one push extractor, collects tasks from every
 * compatible CmServiceExtractorFactory and wraps them in a single CdhClientExtractionTask with the
 * Kerberos principal and keytab. The exporter and the keytab cache are mutable fields shared by
 * getTasks and isReadyForShutdown.
 */
package com.wellerix.cdx.extractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.condition.CdhCondition;
import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.client.ExporterFactory;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.ClusterStatus;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.pushextractor.PushExtractorFactory;
import com.wellerix.cdx.extractor.pushextractor.PushExtractorManager;
import com.wellerix.cdx.extractor.ssl.TrustManagerProvider;
import com.wellerix.cdx.extractor.util.CdxExporterFactory;
import com.wellerix.cdx.extractor.util.SecurityUtil;
import com.wellerix.cdx.extractor.util.ServiceConfigCache;
import com.wellerix.cdx.extractor.util.Util;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Registered only when CdhCondition matches, that is, when HDP extraction is disabled.
 */
@Component
@Conditional(CdhCondition.class)
public class CmExtractionTaskFactory implements ExtractionTaskFactory {

  private static final Logger LOG = LoggerFactory.getLogger(CmExtractionTaskFactory.class);

  /**
   * Config key on a Hive or Oozie service that names its MapReduce/YARN dependency.
   */
  @VisibleForTesting
  static final String MAPREDUCE_YARN_SERVICE = "mapreduce_yarn_service";

  /**
   * Config key on a Hive-on-Tez service that names the Tez service whose client config it uses.
   */
  static final String TEZ_SERVICE = "tez_service";

  private final CdhExtractorOptions options;
  private final CdhExecutorFactory executorFactory;
  private final ServiceConfigCache configCache;
  private final List<CmServiceExtractorFactory> factories;
  private final TrustManagerProvider trustManagerProvider;
  private final ServiceManager svcMgr;
  private final ClusterManager clusterMgr;
  private final PushExtractorManager pushExtractorMgr;
  private final ExporterFactory clientFactory;
  private final List<PushExtractorFactory> pushExtractorFactories;

  /**
   * Created on first use by createExtractionTasks or publishShutdownStatus with maxLookbackTime
   * -1, and closed in close().
   */
  private CdxExporter<Cluster> cdxProducer = null;
  /**
   * Per-poll cache: cleared at the start of each createExtractionTasks and filled by the first
   * secure service, so all services in one poll share a single keytab fetch.
   */
  private byte[] cachedKeytab;

  @Autowired
  public CmExtractionTaskFactory(CdhExtractorOptions options,
                                 CdhExecutorFactory executorFactory, ServiceConfigCache configCache,
                                 List<CmServiceExtractorFactory> factories,
                                 PushExtractorManager pushExtractorManager,
                                 List<PushExtractorFactory> pushExtractorFactories,
                                 ServiceManager svcMgr, ClusterManager clusterMgr, TrustManagerProvider trustManagerProvider)
      throws IOException {

    this.options = options;
    this.executorFactory = executorFactory;
    this.configCache = configCache;
    this.factories = factories;
    this.svcMgr = svcMgr;
    this.clusterMgr = clusterMgr;
    // Built once from the configured exporter type and also handed to every push extractor created
    // here.
    this.clientFactory = new ExporterFactory(options.getExporterType());
    this.trustManagerProvider = trustManagerProvider;
    this.pushExtractorMgr = pushExtractorManager;
    this.pushExtractorFactories = pushExtractorFactories;

  }

  /**
   * Does nothing if no poll or shutdown check ever created the exporter; otherwise it allows the
   * configured number of seconds for the exporter to shut down.
   */
  @PreDestroy
  public void close() {
    if (cdxProducer != null) {
      cdxProducer.close(options.getExporterShutdownSeconds(),TimeUnit.SECONDS);
    }
  }

  @Override
  public List<Runnable> getTasks(Collection<Runnable> currentlyRunningTasks) {
    if (options.isExtractionPaused()) {
      LOG.debug("Extraction is paused");
      return Lists.newArrayList();
    }
    CmApiClient client = null;
    try {
      client = new CmApiClient(options.getCmUrl(),
        options.getCmUser(),
        options.getCmPassword(),
        options.getRoleName(),
        trustManagerProvider);
      return createExtractionTasks(client, currentlyRunningTasks);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    } finally {
      IOUtils.closeQuietly(client);
    }
  }

  @Override
  public ExtractionStats getExtractionStats() {
    // If two factories report the same service name, the later factory in the list wins because
    // putAll overwrites.
    ExtractionStats stats = new ExtractionStats();
    for (CmServiceExtractorFactory factory : factories) {
      stats.addStats(factory.getStats());
    }
    return stats;
  }

  @Override
  public boolean isReadyForShutdown(long lastActivityTime) {
    boolean shutdownReady = true;
    for (CmServiceExtractorFactory factory : factories) {
      if (!factory.isReadyForShutdown(lastActivityTime)) {
        shutdownReady = false;
        break;
      }
    }
    publishShutdownStatus(shutdownReady);
    return shutdownReady;
  }

  // Visible for testing
  @VisibleForTesting
  public CmApiClient getClient() throws IOException {
    return new CmApiClient(options.getCmUrl(),
      options.getCmUser(),
      options.getCmPassword(),
      options.getRoleName(),
      trustManagerProvider);
  }

  // TODO: Clean this up as it does the same thing that createExtractionTasks does!!
  private void publishShutdownStatus(boolean shutdownReady) {
    // Creates the exporter here as well, in case shutdown is checked before any poll has run.
    if (cdxProducer == null) {
      cdxProducer = createExporter(-1);
    }
    CmApiClient client = null;
    ClusterStatus status = shutdownReady ? ClusterStatus.SHUTDOWN_COMPLETED : ClusterStatus.SHUTDOWN_INITIATED;
    try {
      client = getClient();
      LOG.debug("Polling Cloudera Manager...");
      Collection<Cluster> clusters = Lists.newLinkedList();
      for (ApiCluster c : client.getClusters()) {
        LOG.debug("CLUSTER: {}", c.getName());
        Cluster cluster = clusterMgr.getOrCreateCluster(c);
        // Only the status is changed here; the services on each cluster stay as the last poll set
        // them.
        cluster.setStatus(status);
        clusters.add(cluster);
      }
      publishClusters(clusters);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    } finally {
      IOUtils.closeQuietly(client);
    }
  }

  @VisibleForTesting
  List<Runnable> createExtractionTasks(CmApiClient client, Collection<Runnable> currentlyRunningTasks) {
    if (cdxProducer == null) {
      cdxProducer = createExporter(-1);
    }
    // set to null so that it is not loaded until needed, force reload on each event.
    cachedKeytab = null;
    LOG.debug("Polling Cloudera Manager...");
    Collection<Cluster> clusters = Lists.newLinkedList();
    List<Runnable> tasks = Lists.newArrayList();
    // Every cluster and service is refreshed and published, including services skipped for having
    // a running task; only task creation is skipped for them.
    for (ApiCluster c : client.getClusters()) {
      LOG.debug("CLUSTER: {}", c.getName());
      Cluster cluster = clusterMgr.getOrCreateCluster(c);
      clusters.add(cluster);
      Collection<Service> services = Lists.newLinkedList();
      for (ApiService s : client.getServices(c)) {
        LOG.debug("  SERVICE: {}", s.getName());
        Service svc = svcMgr.getOrCreateService(c, s, client);

        // Update the service URL of HDFS services.
        if (HdfsHandler.isCompatible(s)) {
          updateHdfsUrl(client, c, s, svc);
        }

        services.add(svc);
        if (!isProcessingService(currentlyRunningTasks, s)) {
          try {
            List<Runnable> serviceTasks = processService(client, c, s);
            // processService returns null when there is nothing to run, hence the empty check.
            if (!CollectionUtils.isEmpty(serviceTasks)) tasks.addAll(serviceTasks);
          } catch(Exception e) {
            LOG.warn("Error dispatching tasks for service {}/{}", c.getName(), s.getName());
            LOG.warn("Exception was:", e);
          }
        } else {
          LOG.debug("Ignoring service {} in this run as there is an existing active task for this service", Util.getServiceIdentity(s));
        }
      }
      cluster.setServices(services);
    }
    // Publishing happens after the loops, once every cluster has its service list for this poll.
    publishClusters(clusters);
    return tasks;
  }

  // This will update the hdfs url in all cases except when the client fails to access the CM configs.
  // In case of failure logs an exception and moves on; it is retried on the next run.
  private void updateHdfsUrl(CmApiClient client, ApiCluster c, ApiService s, Service svc) {
    try {
      HadoopConfiguration conf = getServiceConfig(client, c, s);
      HdfsHandler.updateServiceUrl(client, s, conf, svc);
    }
    catch (Exception e) {
      LOG.info("Could not update HDFS url. Navigator lineage will be incomplete. Will retry next extraction interval", e);
    }
  }

  private CdxExporter<Cluster> createExporter(long maxLookbackTime) {
    return CdxExporterFactory.createExporter("cm-snapshot",
        clientFactory, options, Cluster.class, maxLookbackTime,
        options.getDiscardFilesRentionPeriod());
  }

  @VisibleForTesting
  public void publishClusters(Collection<Cluster> clusters) {
    if (options.shouldExtractNavData()) {
      for (Cluster cluster : clusters) {
        cdxProducer.send(cluster);
      }
    }
  }

  /**
   * Only CdhClientExtractionTask instances are compared, by service identity string; other
   * runnables never block a service.
   */
  private boolean isProcessingService(Collection<Runnable> currentlyRunningTasks, ApiService service) {
    for (Runnable r : currentlyRunningTasks) {
      if (r instanceof CdhClientExtractionTask) {
        CdhClientExtractionTask t = (CdhClientExtractionTask) r;
        if (t.getService().equals(Util.getServiceIdentity(service))) {
          return true;
        }
      }
    }
    return false;
  }

  private byte[] getCachedKeytab(CmApiClient client) throws IOException {
    if (cachedKeytab == null) {
      cachedKeytab = client.getKerberosKeytab();
    }
    return cachedKeytab;
  }

  /**
   * A service needs a pull or push extractor before any config is fetched. Null is returned both
   * when it is skipped and when there are no pull tasks, so a service with only a push extractor
   * gets that extractor registered but no task.
   */
  private List<Runnable> processService(CmApiClient client, ApiCluster cluster, ApiService service) throws IOException {
    if (!hasServiceExtractor(client, cluster, service) &&
      !hasPushExtractor(client, cluster, service)) {
      LOG.debug("No extractor for service {}/{}; service will be skipped.",
                cluster.getName(), service.getName());
      return null;
    }
    HadoopConfiguration conf = getServiceConfig(client, cluster, service);
    addPushExtractorsIfNeeded(client, cluster, service, conf);
    List<Runnable> tasks = getServiceExtractionTasks(client, cluster, service, conf);
    if (CollectionUtils.isEmpty(tasks)) {
      LOG.debug("No tasks to execute for service {}/{}.", cluster.getName(), service.getName());
      return null;
    }
    // The keytab is fetched from CM only for a secure config; otherwise null is passed.
    boolean isSecure = conf.isSecure();
    final Pair<String,byte[]> pair = SecurityUtil.getPrincipalAndKeytab(client, options, isSecure, service.getClusterRef().getClusterName(), service.getName(),
      isSecure ? getCachedKeytab(client) : null);
    return wrapServiceExtractionTasks(cluster, service, conf, tasks, pair);
  }

  private boolean hasServiceExtractor(CmApiClient client, ApiCluster cluster, ApiService service) {
    for (CmServiceExtractorFactory factory : factories) {
      if (safeIsCompat(factory, client, cluster, service)) return true;
    }
    return false;
  }

  private boolean hasPushExtractor(CmApiClient client, ApiCluster cluster, ApiService service) {
    for (PushExtractorFactory factory : pushExtractorFactories) {
      if(safeIsCompat(factory, client, cluster, service)) return true;
    }
    return false;
  }

  /**
   * A failing factory is logged and contributes no tasks; the other compatible factories still add
   * theirs.
   */
  private List<Runnable> getServiceExtractionTasks(CmApiClient client, ApiCluster cluster, ApiService service,
                                          HadoopConfiguration conf)  {
    List<Runnable> tasks = Lists.newArrayList();
    for (CmServiceExtractorFactory factory : factories) {
      if (safeIsCompat(factory, client, cluster, service)) {
        try {
          List<Runnable> factoryTasks = factory.getTasks(client, cluster, service, conf);
          if ((factoryTasks != null) && (!factoryTasks.isEmpty())) {
            tasks.addAll(factoryTasks);
          }
        } catch (Exception e) {
          LOG.warn(String.format("Exception while processing CM extractor factory %s for %s %s.", factory.getClass().getName(), cluster.getName(), service.getName()));
          LOG.warn("Stack trace:", e);
        }
        }
    }
    return tasks;
  }

  /**
   * An exception from isCompatible counts as incompatible, so one faulty factory cannot abort the
   * poll.
   */
  private boolean safeIsCompat(CmServiceExtractorFactory factory, CmApiClient client, ApiCluster cluster, ApiService service) {
    try {
      return factory.isCompatible(client, cluster, service);
    }
    catch (Exception e) {
      LOG.warn(String.format("Exception checking if CM extractor factory %s is compatible with %s %s.", factory.getClass().getName(), cluster.getName(), service.getName()));
      LOG.warn("Stack trace:", e);
    }
    return false;
  }

  /**
   * Oozie gets a minimal config built from its MR/YARN dependency, Hive-on-Tez uses its Tez
   * dependency's client config, and other services use their own client config. A
   * WebApplicationException means the service has no client config and yields an empty one. Hive's
   * dependency settings are merged in after the cache update.
   */
  private HadoopConfiguration getServiceConfig(CmApiClient client, ApiCluster cluster, ApiService service)
      throws IOException {
    HadoopConfiguration conf;
    if (ServiceType.OOZIE.name().equals(service.getType())) {
      conf = getOozieConfig(client, cluster, service);
    } else if (ServiceType.HIVE_ON_TEZ.name().equals(service.getType())) {
      conf = getTezConfig(client, cluster, service);
    } else {
      try {
        conf = client.getClientConfig(cluster, service);
      } catch (WebApplicationException e) {
        LOG.debug("Service {} of type {} does not have client configs.", service.getName(), service.getType());
        // Eat this exception.
        conf = new HadoopConfiguration();
      }
    }
    configCache.update(cluster, service, conf, client);
    if (ServiceType.HIVE.name().equals(service.getType())) {
      conf.getMap().putAll(getHiveDependencyConfigs(client, cluster, service).getMap());
    }
    return conf;
  }

  private void addPushExtractorsIfNeeded(CmApiClient client, ApiCluster c, ApiService s, HadoopConfiguration conf) {
    // Stop after the first push extractor that was added successfully.
   for (PushExtractorFactory factory : pushExtractorFactories) {
     // A factory is skipped if an extractor for its data type already exists for this cluster and
     // service, so repeated polls add no duplicates; if adding one fails, the next compatible
     // factory is tried.
     if (safeIsCompat(factory, client, c, s) &&
      !pushExtractorMgr.hasExtractor(c.getName(), s.getName(), factory.getPushDataType())) {
       try {
         pushExtractorMgr.addExtractor(c.getName(), s.getName(), factory.getPushDataType(),
          factory.getExtractor(client, s, c, conf, clientFactory));
         return;
       }
       catch (Exception e) {
         LOG.warn(String.format("Exception processing push extractor factory %s for %s %s.", factory.getClass().getName(), c.getName(), s.getName()));
         LOG.warn("Stack trace:", e);
       }
     }
   }
  }

  private boolean safeIsCompat(PushExtractorFactory factory, CmApiClient client, ApiCluster cluster, ApiService service) {
    try {
      return factory.isCompatible(client, cluster, service);
    }
    catch (Exception e) {
      LOG.warn(String.format("Exception checking if push extractor factory %s is compatible with %s %s.", factory.getClass().getName(), cluster.getName(), service.getName()));
      LOG.warn("Stack trace:", e);
    }
    return false;
  }

  private List<Runnable> wrapServiceExtractionTasks(ApiCluster cluster, ApiService service,
                                                    HadoopConfiguration conf, List<Runnable> tasks,
                                                    Pair<String,byte[]> principalAndKeyTab) {
    // All of a service's pull tasks go into one wrapper, so they run in order on one executor
    // under that service's principal.
    Runnable task = new CdhClientExtractionTask(Util.getServiceIdentity(service), cluster.getFullVersion(), conf, tasks,
                                                executorFactory,
                                                principalAndKeyTab.getValue0(),
                                                principalAndKeyTab.getValue1());
    return Collections.singletonList(task);
  }

  private HadoopConfiguration getHiveDependencyConfigs(CmApiClient client, ApiCluster cluster, ApiService service)
          throws IOException {
    // The MR/YARN dependency is preferred and HDFS is the fallback; with neither set, checkState
    // throws IllegalStateException, which the callers' per-service handlers log.
    String dependencyName = client.getServiceConfig(service, MAPREDUCE_YARN_SERVICE);
    if (dependencyName == null) {
      // Fall back to the HDFS dependency.
      dependencyName = client.getServiceConfig(service, "hdfs_service");
      Preconditions.checkState(dependencyName != null,
              "Unable to find HDFS/MR dependency for Hive service '%s'.", service.getName());
    }
    ApiService dependency = client.findDependency(cluster, service, dependencyName);
    return client.getClientConfig(cluster, dependency);
  }

  @VisibleForTesting
  HadoopConfiguration getOozieConfig(CmApiClient client, ApiCluster cluster, ApiService service) throws IOException {
    String dependencyName = client.getServiceConfig(service, MAPREDUCE_YARN_SERVICE);
    ApiService dependency = client.findDependency(cluster, service, dependencyName);
    HadoopConfiguration config = client.getClientConfig(cluster, dependency);
    // Only the dependency's security mode carries over: the result holds authentication=kerberos
    // when the dependency is secure and is empty otherwise.
    HadoopConfiguration oozieConfig = new HadoopConfiguration();
    if (config.isSecure()) {
      oozieConfig.addProperty("hadoop.security.authentication", "kerberos");
    }
    return oozieConfig;
  }

  private HadoopConfiguration getTezConfig(CmApiClient client, ApiCluster cluster, ApiService service) throws IOException {
    String dependencyName = client.getServiceConfig(service, TEZ_SERVICE);
    ApiService dependency = client.findDependency(cluster, service, dependencyName);
    return client.getClientConfig(cluster, dependency);
  }
}
