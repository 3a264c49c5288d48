/*
 * Reads HDP extractor settings from a composite configuration. Per-cluster settings live under
 * keys built by inserting the cluster name into a format, and each getter looks up the formed key.
 * The flags, the config path and the executor version have defaults.
 */
package com.wellerix.cdx.extractor;

import com.wellerix.cdx.client.util.CdxCompositeConfiguration;
import com.google.common.annotations.VisibleForTesting;

public class HdpExtractorOptions {

  @VisibleForTesting
  public static final String HDP_ENABLED =
    "hdp.enabled";

  private final CdxCompositeConfiguration config;

  /**
   * Not a format: this single key holds the names used to form the per-cluster keys.
   */
  @VisibleForTesting
  public static final String HDP_CLUSTER_NAMES =
    "hdp.cluster.names";

  @VisibleForTesting
  public static final String HDP_CONFIG_PATH_FORMAT =
    "hdp.%s.config.path";

  @VisibleForTesting
  public static final String HDP_SPARK_SSL_ENABLED_FORMAT =
    "hdp.%s.spark.historyServer.ssl.enabled";

  @VisibleForTesting
  public static final String HDP_KEYTAB_FILE_FORMAT =
    "hdp.%s.keytab.file";

  @VisibleForTesting
  public static final String HDP_KERBEROS_PRINCIPAL_FORMAT =
    "hdp.%s.kerberos.principal";

  @VisibleForTesting
  public static final String HDP_CLUSTER_UUID_FORMAT =
      "hdp.%s.cluster.uuid";

  @VisibleForTesting
  public static final String HDP_CLUSTER_VERSION_FOR_EXECUTOR =
    "hdp.%s.cluster.executor.version";

  public static final String DEFAULT_HDP_CLUSTER_VERSION_FOR_EXECUTOR =
    "7.2.3";

  public HdpExtractorOptions(CdxCompositeConfiguration config) {
    this.config = config;
  }

  /**
   * Example: cluster "c1" gives the key "hdp.c1.spark.historyServer.ssl.enabled", with the name
   * inserted unchanged.
   */
  public static String formHdpSparkSSLEnabledKey(String clusterName) {
    return String.format(HDP_SPARK_SSL_ENABLED_FORMAT, clusterName);
  }

  public static String formHdpConfigPathKey(String clusterName) {
    return String.format(HDP_CONFIG_PATH_FORMAT, clusterName);
  }

  public static String formHdpKeytabFileKey(String clusterName) {
    return String.format(HDP_KEYTAB_FILE_FORMAT, clusterName);
  }

  public static String formHdpKerberosPrincipalKey(String clusterName) {
    return String.format(HDP_KERBEROS_PRINCIPAL_FORMAT, clusterName);
  }

  public static String formHdpClusterUuidKey(String clusterName) {
    return String.format(HDP_CLUSTER_UUID_FORMAT, clusterName);
  }

  public static String formHdpClusterVersionForExecutorKey(String clusterName) {
    return String.format(HDP_CLUSTER_VERSION_FOR_EXECUTOR, clusterName);
  }

  public String[] getHdpClusterNames() {
    return config.getStringArray(HDP_CLUSTER_NAMES);
  }

  public boolean isHdpSparkSSLEnabled(String clusterName) {
    return config.getBoolean(formHdpSparkSSLEnabledKey(clusterName), false);
  }

  /**
   * Falls back to "/" when no path is configured for the cluster.
   */
  public String getHdpConfigPath(String clusterName) {
    return config.getString(formHdpConfigPathKey(clusterName), "/");
  }

  /**
   * Unlike the flags and the path, this getter passes no default, and neither do the principal and
   * UUID getters.
   */
  public String getHdpKeytabFile(String clusterName) {
    return config.getString(formHdpKeytabFileKey(clusterName));
  }

  public String getHdpKerberosPrincipal(String clusterName) {
    return config.getString(formHdpKerberosPrincipalKey(clusterName));
  }

  public String getHdpClusterUuid(String clusterName) {
    return config.getString(formHdpClusterUuidKey(clusterName));
  }

  /**
   * Defaults to "7.2.3", so a cluster without its own setting uses that version for its executor.
   */
  public String getHdpClusterVersionForExecutor(String clusterName) {
    return config.getString(formHdpClusterVersionForExecutorKey(clusterName),
        DEFAULT_HDP_CLUSTER_VERSION_FOR_EXECUTOR);
  }

  /**
   * A global switch rather than a per-cluster one, false when unset.
   */
  public boolean isHdpEnabled() {
    return config.getBoolean(HDP_ENABLED, false);
  }
}
