/*
 * Derives an id for a Hive metastore service. It resolves either the Hive service itself or the
 * one named by the service's hive_service setting. It then asks the metastore for its UUID by
 * running a fetch task on a one-thread CDH executor, caching successes per service URL. The id is
 * an MD5 of that UUID, or, when no UUID is obtained, an MD5 of the metastore database host, name,
 * port and user.
 */
package com.wellerix.cdx.extractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.cdh.client.HMSClientInterface;
import com.wellerix.cdx.client.util.MD5IdGenerator;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.util.SecurityUtil;
import com.wellerix.cdx.extractor.util.ServiceIdGenerator;
import com.wellerix.cdx.extractor.util.Util;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HMSServiceIdGenerator implements ServiceIdGenerator {
  private static final Logger LOG = LoggerFactory.getLogger(HMSServiceIdGenerator.class);
  static final String HIVE_SERVICE = "hive_service";

  private final CdhExtractorOptions options;
  private final CdhExecutorFactory executorFactory;
  /**
   * LRU cache created with size 12, mapping service URL to metastore UUID. Only found UUIDs are
   * stored, so a failed lookup is retried on the next call.
   */
  private Map<String, String> hmsUUIDCache = Util.createLruCache(12);

  @Autowired
  public HMSServiceIdGenerator(
      CdhExecutorFactory executorFactory,
      CdhExtractorOptions options) {
    this.executorFactory = executorFactory;
    this.options = options;
  }

  @Override
  public String generateIdentity(String clusterId, ApiService service, ApiCluster cluster,
                                 CmApiClient client) {
    ApiService hiveService = getHiveService(cluster, service, client);

    Optional<String> hmsSourceIdentityUuid = Optional.absent();
    try {
      HadoopConfiguration conf = client.getClientConfig(cluster, hiveService);
      hmsSourceIdentityUuid = getHmsUUID(client, cluster, hiveService, conf);
    } catch (IOException e) {
      // Rethrows the IOException wrapped in a RuntimeException, so a failure to get the client
      // configuration aborts the call instead of falling back to the database fields.
      Throwables.propagate(e);
    }
    if (hmsSourceIdentityUuid.isPresent()) {
      return MD5IdGenerator.generateIdentity(hmsSourceIdentityUuid.get());
    } else {
      // Fallback when the metastore gave no UUID or the fetch failed. The same four database
      // settings give the same id.
      String dbHost = client.getServiceConfig(hiveService, "hive_metastore_database_host");
      String dbName = client.getServiceConfig(hiveService, "hive_metastore_database_name");
      String dbPort = client.getServiceConfig(hiveService, "hive_metastore_database_port");
      String dbUser = client.getServiceConfig(hiveService, "hive_metastore_database_user");
      return MD5IdGenerator.generateIdentity(dbHost, dbName, dbPort, dbUser);
    }
  }

  /**
   * A HIVE service is used as is, and any other service is mapped through its hive_service
   * dependency.
   */
  private ApiService getHiveService(ApiCluster cluster, ApiService service,
                                    CmApiClient client) {
    if (ServiceType.HIVE.name().equals(service.getType())) {
      return service;
    }

    // If not, look for the hive_service configuration element.
    String dependencyName = client.getServiceConfig(service, HIVE_SERVICE);
    return client.findDependency(cluster, service, dependencyName);
  }

  @VisibleForTesting
  public Optional<String> getHmsUUID(
      CmApiClient client, ApiCluster cluster, ApiService service,
      HadoopConfiguration config) {
    String hmsUUID = hmsUUIDCache.get(service.getServiceUrl());
    if (hmsUUID != null) {
      return Optional.of(hmsUUID);
    }
    Optional<String> uuid = getHmsUuidFromExecutor(client, cluster, service, config);
    if (uuid.isPresent()) {
      hmsUUIDCache.put(service.getServiceUrl(), uuid.get());
    }
    return uuid;
  }

  @VisibleForTesting
  public Optional<String> getHmsUuidFromExecutor(
      CmApiClient client, ApiCluster cluster,
      ApiService service, HadoopConfiguration config) {
    Optional<String> uuid = Optional.absent();
    CdhExecutor executor = null;
    try {
      // Generate principalAndKeytab for the service
      boolean isSecure = config.isSecure();
      // The Kerberos keytab is fetched from the client only when the configuration is secure;
      // otherwise null is passed.
      Pair<String, byte[]> principalAndKeyTab = SecurityUtil.getPrincipalAndKeytab(client, options,
              isSecure,
              service.getClusterRef().getClusterName(),
              service.getName(),
              isSecure ? client.getKerberosKeytab() : null
      );

      executor = executorFactory.createExecutor(
              cluster.getFullVersion(),
              config,
              principalAndKeyTab.getValue0(),
              principalAndKeyTab.getValue1(),
              1
      );
      LOG.info("Fetching UUID for HMS service {}", service.getName());
      HmsUUIDFetcher uuidFetcher = new HmsUUIDFetcher(config);
      // Blocks until the task finishes, so the fetcher's result is complete before it is read. A
      // failure inside the task surfaces here and is caught below.
      executor.runTask(uuidFetcher).get();
      uuid = uuidFetcher.getUUID();
      LOG.info("Got '{}' UUID for HMS service {}.", (uuid.isPresent() ? uuid.get() : "empty"),
          service.getName());
    } catch (Exception e) {
      LOG.warn("Error when fetching UUID for HMS service: {}", service.getName(), e);
    } finally {
      // A new executor is created for each lookup, so it is disposed here on every path.
      if (executor != null) {
        executor.dispose();
      }
    }
    return uuid;
  }

  @Override
  public boolean isSupportedService(String serviceType) {
    return "HMS".equals(serviceType);
  }

  /**
   * Runnable given to the executor. It stores the UUID in a field that the caller reads after the
   * task completes.
   */
  private static class HmsUUIDFetcher implements Runnable {
    private Optional<String> hmsUUID = Optional.absent();
    private MapConfiguration config;

    public HmsUUIDFetcher(MapConfiguration config) {
      this.config = config;
    }

    @Override
    public void run() {
      HMSClientInterface hmsClient = getHiveClient();
      hmsUUID = hmsClient.getUUID(config);
    }

    private HMSClientInterface getHiveClient() {
      try {
        // Loads the client class by name through the running thread's context class loader. The
        // class therefore comes from whichever loader the executor thread uses rather than from
        // this class's loader, and any failure is rethrown unchecked.
        Class<? extends HMSClientInterface> hmsClientClass = (Class<? extends HMSClientInterface>)
            Thread.currentThread().getContextClassLoader().
                loadClass("com.wellerix.cdx.cdh.client.HMSClient");
        Constructor<? extends HMSClientInterface> constructor = hmsClientClass.getConstructor();
        return constructor.newInstance();
      } catch (Exception e) {
        throw Throwables.propagate(e);
      }
    }

    public Optional<String> getUUID() {
      return hmsUUID;
    }
  }
}
