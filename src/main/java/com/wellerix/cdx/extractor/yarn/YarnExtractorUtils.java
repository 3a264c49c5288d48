/*
 * Static helpers that turn CM role and service settings, or a Hadoop configuration, into server
 * URLs and log directory formats, and that poll the resource manager for a terminal log
 * aggregation status. Every CM-based URL helper goes through formServerUrl, which chooses the
 * HTTPS or HTTP port key from the SSL flag and reads the host from the role's host reference. Each
 * log directory helper returns a format string with one "%s" segment between the prefix and
 * suffix, or null when no prefix is found.
 */
package com.wellerix.cdx.extractor.yarn;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.util.YarnUtil;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.yarn.LogAggregationStatus;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.ws.rs.NotFoundException;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnExtractorUtils {

  private static final Logger LOG = LoggerFactory.getLogger(YarnExtractorUtils.class);
  /**
   * Pause in milliseconds between status polls, five seconds.
   */
  private static final long TERMINAL_LOG_AGG_STATUS_SLEEP = 5000;

  /**
   * Role type names passed to getRolesByType by the factory.
   */
  @VisibleForTesting
  static final String HISTORY_SERVER = "JOBHISTORY";
  static final String RESOURCE_MANAGER_SERVER = "RESOURCEMANAGER";
  public static final String NODE_MANAGER_SERVER = "NODEMANAGER";
  /**
   * CM role setting names holding ports; the HTTPS variant of each pair is read when SSL is
   * enabled.
   */
  @VisibleForTesting
  static final String HISTORY_SERVER_PORT_CONFIG_NAME = "mapreduce_jobhistory_webapp_address";
  static final String HISTORY_SERVER_HTTPS_PORT_CONFIG_NAME =
      "mapreduce_jobhistory_webapp_https_address";
  static final String YARN_WEB_UI_PORT_CONFIG_NAME = "nodemanager_webserver_port";
  static final String YARN_WEB_UI_HTTPS_PORT_CONFIG_NAME =
      "nodemanager_webserver_https_port";
  static final String YARN_RESOURCEMANAGER_PORT_CONFIG_NAME =
      "resourcemanager_webserver_port";
  static final String YARN_RESOURCEMANAGER_HTTPS_PORT_CONFIG_NAME =
      "resourcemanager_webserver_https_port";

  /**
   * Whether ssl is enabled for Yarn. ssl is enabled for YARN if ssl is enabled for HDFS.
   */
  public static boolean isSslEnabled(ApiCluster cluster, ApiService yarnService,
                                     CmApiClient client) {
    // Reads which HDFS service YARN depends on, finds it, and returns its SSL setting;
    // parseBoolean gives false for null or anything other than "true", ignoring case.
    String hdfsServiceName = client.getServiceConfig(yarnService, "hdfs_service");
    ApiService hdfsService = client.findDependency(cluster, yarnService, hdfsServiceName);
    return Boolean.parseBoolean(
        client.getServiceConfig(hdfsService, "hdfs_hadoop_ssl_enabled"));
  }

  /**
   * Form node manager web UI server url, without scheme.
   */
  public static String formYarnWebUIServerUrl(CmApiClient client, ApiRole server,
                                              boolean isSslEnabled) {
    // Passing false omits the scheme, giving for example "nm1:8044".
    return formServerUrl(client, server, isSslEnabled, false, YARN_WEB_UI_HTTPS_PORT_CONFIG_NAME,
        YARN_WEB_UI_PORT_CONFIG_NAME);
  }

  /**
   * Form full resource manager server url, including scheme.
   */
  public static String formYarnResourceManagerServerUrl(CmApiClient client, ApiRole server,
                                                        boolean isSslEnabled) {
    return formServerUrl(client, server, isSslEnabled, true,
        YARN_RESOURCEMANAGER_HTTPS_PORT_CONFIG_NAME, YARN_RESOURCEMANAGER_PORT_CONFIG_NAME);
  }

  /**
   * Form full server url, including scheme. Example "http://example.com:18088"
   */
  public static String formYarnHistoryServerUrl(CmApiClient client, ApiRole server,
                                                boolean isSslEnabled) {
    return formServerUrl(client, server, isSslEnabled, true,
        HISTORY_SERVER_HTTPS_PORT_CONFIG_NAME, HISTORY_SERVER_PORT_CONFIG_NAME);
  }

  /**
   * Form yarn logs directory format.
   */
  public static String formYarnLogsDirFormat(CmApiClient client, ApiRole nodeManager) {
    // A null role returns null rather than throwing, which the factory relies on when no node
    // manager is found.
    if (nodeManager == null) {
      return null;
    }
    String prefix = client.getRoleConfig(nodeManager,
        "yarn_nodemanager_remote_app_log_dir");
    // Adds a missing slash, so "/tmp/logs" with suffix "logs" becomes "/tmp/logs/%s/logs".
    if (!prefix.endsWith("/")) {
      prefix += "/";
    }
    String suffix = client.getRoleConfig(nodeManager,
        "yarn_nodemanager_remote_app_log_dir_suffix");
    return prefix + "%s/" + suffix;
  }

  /**
   * Form yarn logs directory format from HDP configuration item.
   */
  public static String formYarnLogsDirFormat(String prefix, String suffix) {
    // A missing prefix yields null, which the caller reports with the settings' names.
    if (prefix == null) {
      return null;
    }
    if (!prefix.endsWith("/")) {
      prefix += "/";
    }
    return prefix + "%s/" + suffix;
  }

  /**
   * Form yarn logs directory format.
   */
  public static String formYarnLogsDirFormat(CmApiClient client, ApiService yarnService) {
    if (yarnService == null) {
      return null;
    }
    String prefix = client.getServiceConfig(yarnService,
        "yarn_log_aggregation_IFile_remote_app_log_dir");
    // A null or empty prefix returns null, which makes the factory fall back to the node manager's
    // settings.
    if (prefix != null && prefix.length() > 0) {
      if (!prefix.endsWith("/")) {
        prefix += "/";
      }
      String suffix = client.getServiceConfig(yarnService,
          "yarn_log_aggregation_IFile_remote_app_log_dir_suffix");
      return prefix + "%s/" + suffix;
    } else {
      return null;
    }
  }

  public static String formServerUrl(
      CmApiClient client, ApiRole server, boolean isSslEnabled, boolean includeHttpType,
      String httpsPortConfigName, String portConfigName) {
    // Resolves the host through the role's host reference; an unknown host fails with
    // NullPointerException from checkNotNull.
    ApiHost host = client.getHostById(server.getHostRef().getHostId());
    Preconditions.checkNotNull(host);
    String hsHost = host.getHostname();
    String propName = isSslEnabled ? httpsPortConfigName : portConfigName;
    LOG.debug("client.getRoleConfig:" + server + "," + propName);
    int hsPort = getHttpPort(client.getRoleConfig(server, propName));
    if (includeHttpType) {
      String scheme = isSslEnabled ? "https" : "http";
      return String.format("%s://%s:%d", scheme, hsHost, hsPort);
    } else {
      return String.format("%s:%d", hsHost, hsPort);
    }
  }

  private static int getHttpPort(String port) {
    return Integer.parseInt(port, 10);
  }

  /**
   * Finds the RM server urls, one per configured RM when HA is enabled.
   */
  public static List<String> findRMServerUrls(HadoopConfiguration conf) {
    List<String> rmList = new ArrayList<String>(2);

    // Each HA id selects per-id keys, for example id "rm1" reads
    // "yarn.resourcemanager.webapp.address.rm1" and its https counterpart.
    String[] rmHaIdConfig = conf.getStringArray("yarn.resourcemanager.ha.rm-ids");

    if (ArrayUtils.isNotEmpty(rmHaIdConfig)) {
      // RM is configured for HA.
      for (String rmHaID : rmHaIdConfig) {
        String address =
            getRMAddress(conf.getString("yarn.resourcemanager.webapp.address." + rmHaID),
                conf.getString("yarn.resourcemanager.webapp.https.address." + rmHaID));
        rmList.add(address);
      }
    } else {
      String address = getRMAddress(conf.getString("yarn.resourcemanager.webapp.address"),
          conf.getString("yarn.resourcemanager.webapp.https.address"));
      rmList.add(address);

    }
    return rmList;
  }

  private static String getRMAddress(String webAppAddress, String webappHttpsAddress) {
    String address;
    if (webAppAddress.equals(webappHttpsAddress) || webappHttpsAddress == null
        || webappHttpsAddress.length() == 0) {
      address = "http://" + webAppAddress;
    } else {
      address = "https://" + webappHttpsAddress;
    }
    return address;
  }

  /**
   * Gets the terminal Log aggregation status of the given application ID by polling for it.
   *
   * @param applicationId           : Application ID of the application
   * @param logAggregationRetries   : Number of retries
   * @param yarnResourceManagerClient : Client used to query the resource manager
   * @return the terminal status, otherwise the last status seen (null if none) once retries run out
   */
  @Nullable
  public static LogAggregationStatus getTerminalLogAggStatus(final String applicationId,
                                                       final long logAggregationRetries,
                                                       YarnResourceManagerClient yarnResourceManagerClient) {
    // Stays null when logAggregationRetries is zero or negative, because the loop body never runs.
    LogAggregationStatus logAggStatus = null;

    // Each pass makes one resource manager call, so at most logAggregationRetries calls are made.
    for (long tries = 0; tries < logAggregationRetries; tries++) {
      try {
        YarnApplication yarnApplication = yarnResourceManagerClient.getApplication(applicationId);

        LOG.debug("Received {} log aggregation status for {}",
            yarnApplication.application.getLogAggregationStatus(), applicationId);
        // A status name outside LogAggregationStatus makes valueOf throw IllegalArgumentException
        // out of this method.
        logAggStatus = LogAggregationStatus.valueOf(yarnApplication.application.getLogAggregationStatus());
      }catch (NotFoundException e){
        LOG.info("Application ID {} not found with RM.", applicationId);
        // An application the resource manager no longer knows is reported as SUCCEEDED, ending the
        // polling.
        logAggStatus = LogAggregationStatus.SUCCEEDED;
        break;
      }

      // Stops as soon as the status is in YarnUtil's terminal set; otherwise sleeps and polls
      // again.
      if (YarnUtil.TERMINAL_LOG_AGGREGATION_STATUS.contains(logAggStatus)) {
        break;
      }
      LOG.debug("Sleeping for {} seconds before retrying. Retry {}.",
          TERMINAL_LOG_AGG_STATUS_SLEEP / 1000, tries);
      try {
        Thread.sleep(TERMINAL_LOG_AGG_STATUS_SLEEP);
      } catch (InterruptedException exception) {
        // An interrupt ends polling with the last status seen and keeps the thread interrupted.
        LOG.info("Interrupted while sleeping ", exception);
        Thread.currentThread().interrupt();
        break;
      }
    }
    return logAggStatus;
  }
}
