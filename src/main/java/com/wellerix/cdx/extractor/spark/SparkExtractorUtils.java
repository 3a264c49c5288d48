package com.wellerix.cdx.extractor.spark;

import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.cm.CmApiClient;

/**
 * Reads where a Spark service keeps its event logs and where its history server listens, from the
 * cluster manager's configs or from an HDP address.
 */
public class SparkExtractorUtils {

  static final String EVENT_LOG_DIR_CONFIG_NAME = "spark_history_log_dir";
  static final String SSL_ENABLED_CONFIG_NAME = "ssl_enabled";
  static final String HTTP_PORT_CONFIG_NAME = "history_server_web_port";
  static final String HTTPS_PORT_CONFIG_NAME = "ssl_server_port";

  /**
   * The service's event log folder, e.g. "/user/spark/spark2ApplicationHistory".
   */
  public static String getEventLogDir(CmApiClient client, ApiService service) {
    return client.getServiceConfig(service, EVENT_LOG_DIR_CONFIG_NAME);
  }

  public static boolean isSslEnabled(CmApiClient client, ApiRole shs) {
    return Boolean.parseBoolean(client.getRoleConfig(shs, SSL_ENABLED_CONFIG_NAME));
  }

  /**
   * The history server's URL with scheme, host and port, e.g. "http://host1:18089".
   */
  public static String formShsUrl(CmApiClient client, ApiRole shs, boolean isSslEnabled) {
    String host = client.getHostById(shs.getHostRef().getHostId()).getHostname();
    String port = client.getRoleConfig(shs, isSslEnabled ? HTTPS_PORT_CONFIG_NAME : HTTP_PORT_CONFIG_NAME);
    return formShsUrl(host + ":" + port, isSslEnabled);
  }

  /**
   * Adds the scheme to an address such as "host1:18081" (spark.yarn.historyServer.address); an
   * address that has one is kept as it is.
   */
  public static String formShsUrl(String address, boolean isSslEnabled) {
    if (address.contains("://")) {
      return address;
    }
    return (isSslEnabled ? "https://" : "http://") + address;
  }
}
