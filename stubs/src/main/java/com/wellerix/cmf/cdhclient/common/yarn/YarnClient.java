// Stand-in for the maker's cdh-client YarnClient: reads an application's report from the
// ResourceManager's REST API (GET <rm webapp>/ws/v1/cluster/apps/<appId>), trying each HA
// ResourceManager in turn.
package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.conf.HAUtil;
import org.apache.hadoop.yarn.webapp.util.WebAppUtils;

public class YarnClient implements Closeable {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final Configuration conf;

  public YarnClient(Configuration conf) {
    this.conf = conf;
  }

  /**
   * The report of the application, or null when the ResourceManager does not know it.
   */
  public ApplicationReport getApplicationReport(String appId) throws IOException {
    int rmCount = HAUtil.isHAEnabled(conf) ? HAUtil.getRMHAIds(conf).size() : 1;
    IOException failure = null;
    for (int i = 0; i < rmCount; i++) {
      String url = WebAppUtils.getRMWebAppURLWithScheme(conf, i) + "/ws/v1/cluster/apps/" + appId;
      try {
        return readReport(url);
      } catch (IOException e) {
        failure = e;
      }
    }
    throw failure;
  }

  private static ApplicationReport readReport(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setRequestProperty("Accept", "application/json");
      int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_NOT_FOUND) {
        return null;
      }
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("GET " + url + " answered " + status);
      }
      try (InputStream in = connection.getInputStream()) {
        JsonNode aggregation = MAPPER.readTree(in).path("app").path("logAggregationStatus");
        return new ApplicationReport(aggregation.isTextual()
            ? LogAggregationStatus.valueOf(aggregation.asText()) : null);
      }
    } finally {
      connection.disconnect();
    }
  }

  @Override
  public void close() throws IOException {
  }
}
