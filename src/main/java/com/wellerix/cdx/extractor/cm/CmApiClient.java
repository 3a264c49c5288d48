package com.wellerix.cdx.extractor.cm;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.ssl.TrustManagerProvider;
import com.wellerix.cdx.extractor.util.AcceptAllTrustManager;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Client of the cluster manager's REST API (prefix {@code /api/v1}, HTTP basic auth, JSON). One
 * instance serves one poll: service and role configs are cached for its lifetime, so a new
 * instance sees the manager's current values. HTTP error statuses surface as
 * {@link WebApplicationException}; I/O failures of calls that declare no checked exception as
 * {@link UncheckedIOException}.
 */
public class CmApiClient implements Closeable {

  private static final String API_PREFIX = "/api/v1";
  private static final String STARTED = "STARTED";

  private final String baseUrl;
  private final String authHeader;
  private final String roleName;
  private final SSLSocketFactory sslSocketFactory;
  private final boolean acceptAllHosts;
  private final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  private final Map<String, Map<String, String>> configCache = Maps.newConcurrentMap();

  /**
   * @param trustManagerProvider trust for HTTPS; null or no trust managers means the JVM default trust
   */
  public CmApiClient(String url, String user, String password, String roleName,
                     TrustManagerProvider trustManagerProvider) throws IOException {
    this.baseUrl = StringUtils.removeEnd(url, "/") + API_PREFIX;
    this.authHeader = "Basic " + Base64.getEncoder().encodeToString(
        (user + ":" + password).getBytes(StandardCharsets.UTF_8));
    this.roleName = roleName;
    TrustManager[] trustManagers =
        trustManagerProvider == null ? null : trustManagerProvider.getTrustManagers();
    if (ArrayUtils.isEmpty(trustManagers)) {
      this.sslSocketFactory = null;
      this.acceptAllHosts = false;
    } else {
      try {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers, null);
        this.sslSocketFactory = context.getSocketFactory();
      } catch (GeneralSecurityException e) {
        throw new IOException("Cannot set up TLS for " + url, e);
      }
      // With certificate validation off, host names are not checked either.
      this.acceptAllHosts = trustManagers[0] instanceof AcceptAllTrustManager;
    }
  }

  public List<ApiCluster> getClusters() {
    return getItems("/clusters", ApiCluster.class);
  }

  public List<ApiService> getServices(ApiCluster cluster) {
    return getItems(clusterPath(cluster.getName()) + "/services", ApiService.class);
  }

  /**
   * The service named {@code dependencyServiceName} in the cluster; a
   * {@link WebApplicationException} (404) when the cluster has none.
   */
  public ApiService findDependency(ApiCluster cluster, ApiService service,
                                   String dependencyServiceName) {
    Preconditions.checkArgument(dependencyServiceName != null,
        "Service %s names no dependency.", service.getName());
    return getJson(servicePath(cluster.getName(), dependencyServiceName), ApiService.class);
  }

  /** The service's value of a config, its default when unset, or null. */
  public String getServiceConfig(ApiService service, String name) {
    return getConfig(servicePath(service.getClusterRef().getClusterName(), service.getName()))
        .get(name);
  }

  /** The role's value of a config, its default when unset, or null. */
  public String getRoleConfig(ApiRole role, String name) {
    return getConfig(rolePath(role)).get(name);
  }

  /**
   * A new configuration holding every {@code *.xml} file of the service's client config. A
   * {@link WebApplicationException} (404) when the service has no client config.
   */
  public HadoopConfiguration getClientConfig(ApiCluster cluster, ApiService service)
      throws IOException {
    HadoopConfiguration conf = new HadoopConfiguration();
    byte[] zip = get(servicePath(cluster.getName(), service.getName()) + "/clientConfig");
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        if (entry.getName().endsWith(".xml")) {
          conf.load(new ByteArrayInputStream(IOUtils.toByteArray(in)));
        }
      }
    }
    return conf;
  }

  /** Roles of the given type; with {@code runningOnly}, only the started ones. Never null. */
  public Collection<ApiRole> getRolesByType(ApiService service, String roleType,
                                            boolean runningOnly) {
    return getItems(servicePath(service.getClusterRef().getClusterName(), service.getName())
        + "/roles", ApiRole.class).stream()
        .filter(r -> roleType.equals(r.getType()))
        .filter(r -> !runningOnly || STARTED.equals(r.getRoleState()))
        .collect(Collectors.toList());
  }

  /** A config file (e.g. {@code core-site.xml}) as the role's process sees it. */
  public InputStream getRoleConfigFile(ApiRole role, String fileName) throws IOException {
    return new ByteArrayInputStream(
        get(rolePath(role) + "/process/configFiles/" + encode(fileName)));
  }

  public ApiHost getHostById(String hostId) {
    return getJson("/hosts/" + encode(hostId), ApiHost.class);
  }

  /** Principals of the publisher role, keyed by service name or cluster name. */
  public Map<String, String> getKerberosPrincipals() {
    Map<String, String> principals = Maps.newHashMap();
    getTree("/cm/kerberosPrincipals?role=" + encode(roleName)).fields()
        .forEachRemaining(e -> principals.put(e.getKey(), e.getValue().asText()));
    return principals;
  }

  /** The keytab of the publisher role. */
  public byte[] getKerberosKeytab() throws IOException {
    return get("/cm/kerberosKeytab?role=" + encode(roleName));
  }

  @Override
  public void close() {
    configCache.clear();
  }

  private Map<String, String> getConfig(String ownerPath) {
    return configCache.computeIfAbsent(ownerPath, p -> {
      Map<String, String> config = Maps.newHashMap();
      for (JsonNode item : getTree(p + "/config?view=full").path("items")) {
        JsonNode value = item.hasNonNull("value") ? item.get("value") : item.get("default");
        if (value != null && !value.isNull()) {
          config.put(item.get("name").asText(), value.asText());
        }
      }
      return config;
    });
  }

  private <T> List<T> getItems(String path, Class<T> type) {
    return mapper.convertValue(getTree(path).path("items"),
        mapper.getTypeFactory().constructCollectionType(List.class, type));
  }

  private <T> T getJson(String path, Class<T> type) {
    return mapper.convertValue(getTree(path), type);
  }

  private JsonNode getTree(String path) {
    try {
      return mapper.readTree(get(path));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private byte[] get(String path) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
    try {
      if (conn instanceof HttpsURLConnection && sslSocketFactory != null) {
        ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
        if (acceptAllHosts) {
          ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
        }
      }
      conn.setRequestProperty("Authorization", authHeader);
      int status = conn.getResponseCode();
      if (status >= 300) {
        throw new WebApplicationException(
            String.format("GET %s%s returned HTTP %d", baseUrl, path, status), status);
      }
      try (InputStream in = conn.getInputStream()) {
        return IOUtils.toByteArray(in);
      }
    } finally {
      conn.disconnect();
    }
  }

  private static String clusterPath(String clusterName) {
    return "/clusters/" + encode(clusterName);
  }

  private static String servicePath(String clusterName, String serviceName) {
    return clusterPath(clusterName) + "/services/" + encode(serviceName);
  }

  private static String rolePath(ApiRole role) {
    return servicePath(role.getServiceRef().getClusterName(), role.getServiceRef().getServiceName())
        + "/roles/" + encode(role.getName());
  }

  private static String encode(String segment) {
    return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
  }
}
