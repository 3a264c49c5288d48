/*
 * Uploads a local file to a Databus stream in two steps. It first registers a record describing
 * the file through the Altus Dbus client, which answers with an upload URL, and then PUTs the file
 * bytes to that URL with a shared Apache HTTP client. The HTTP client is set up once in the
 * constructor with timeouts, a retry handler and an optional proxy, while a new Dbus client is
 * built for each export. After a 2xx upload, the payload size is added to a per-stream counter and
 * to a global counter in a process-wide counters map, which also answers the threshold query.
 */
package com.wellerix.cdx.client.impl.bulk.upload;

import com.wellerix.altus.authentication.credentials.BasicAltusCredentials;
import com.wellerix.altus.authentication.credentials.StaticAltusCredentialsProvider;
import com.wellerix.altus.client.AltusClientConfigurationBuilder;
import com.wellerix.altus.dbus.api.DbusClient;
import com.wellerix.altus.dbus.api.DbusClientBuilder;
import com.wellerix.altus.dbus.model.PutRecordRequest;
import com.wellerix.altus.dbus.model.PutRecordResponse;
import com.wellerix.altus.dbus.model.Record;
import com.wellerix.cdx.client.ExporterConfig;
import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabusUploader implements FileUploader {
  private static final Logger LOG =
      LoggerFactory.getLogger(DatabusUploader.class);
  /**
   * Default zone ID, read once at class load and sent as the time-zone header; later changes to
   * the default zone are not seen.
   */
  private static final String TZ = TimeZone.getDefault().getID();
  /**
   * Upper bound on followed 307 redirects, so one export follows at most five redirects after the
   * first PUT.
   */
  private static final int MAX_REDIRECTS = 5;
  private final String streamName;
  private final String configuredDbusStreamName;
  private final ExporterConfig config;
  private final String cdxStream;
  private final DefaultHttpClient httpClient = new DefaultHttpClient();
  /**
   * Process-wide singleton shared by all uploaders; streamName keys the per-stream entry, while
   * cdxStream is what getStreamName reports.
   */
  private static final TelemetryPublisherCountersMap tpCounters = TelemetryPublisherCountersMap.getInstance();

  public DatabusUploader(String streamName, String configuredDbusStreamName,
      ExporterConfig config, String cdxStream) {
    HttpParams httpParams = httpClient.getParams();
    LOG.debug("Setting the DatabusUploader Connection Timeout to "
        + config.getDatabusConnectionTimeout());
    LOG.debug("Setting the DatabusUploader Socket Timeout to "
        + config.getDatabusSocketTimeout());
    HttpConnectionParams
        .setConnectionTimeout(httpParams,
            (int) config.getDatabusConnectionTimeout());
    HttpConnectionParams
        .setSoTimeout(httpParams,
            (int) config.getDatabusSocketTimeout());
    httpClient.setParams(httpParams);

    this.streamName = Preconditions.checkNotNull(streamName);
    this.configuredDbusStreamName = Preconditions.checkNotNull(configuredDbusStreamName);
    this.config = config;
    this.cdxStream = Preconditions.checkNotNull(cdxStream);

    // The Databus URL and Altus credentials must be present, since getApiClient later calls get()
    // on both without checking.
    Preconditions.checkArgument(config.getDatabusUrl().isPresent());
    Preconditions.checkArgument(config.getAltusCredentials().isPresent());

    // Attempt 5 retries
    httpClient.setHttpRequestRetryHandler(new StandardHttpRequestRetryHandler(5, false));

    if (config.isProxySupportEnabled()) {
      String proxyServer = config.getProxyServer();
      int proxyPort = config.getProxyPort();
      HttpHost proxy = new HttpHost(proxyServer, proxyPort);
      // Proxy authentication is set only when both user and password are non-null; otherwise the
      // proxy is used without credentials.
      if ((config.getProxyUser() != null) && (config.getProxyPassword() != null)) {
        Credentials credentials = new UsernamePasswordCredentials(
            config.getProxyUser(),
            config.getProxyPassword());
        AuthScope authScope = new AuthScope(proxyServer, proxyPort);
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(authScope, credentials);
        httpClient.setCredentialsProvider(credentialsProvider);
      }
      // Applies to every request sent by the shared client, including each PUT of the payload.
      httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }
  }

  @VisibleForTesting
  DbusClient getApiClient(ExporterConfig config) {
    // A new client is built on every call, so the config is read again for each export.
    AltusClientConfigurationBuilder altusClientConfiguration =
        AltusClientConfigurationBuilder.defaultBuilder()
        .withClientApplicationName("DatabusUploader");

    if (config.isProxySupportEnabled()) {
      altusClientConfiguration
          .withProxyUri(String.format("%s://%s:%d", config.getProxyScheme(),
              config.getProxyServer(), config.getProxyPort()))
          .withProxyUsername(config.getProxyUser())
          .withProxyPassword(config.getProxyPassword());
    }

    DbusClientBuilder clientBuilder = DbusClientBuilder.defaultBuilder()
        .withClientConfiguration(altusClientConfiguration.build())
        .withCredentials(new StaticAltusCredentialsProvider(
            new BasicAltusCredentials(
                config.getAltusCredentials().get().getAccessKeyId(),
                config.getAltusCredentials().get().getPrivateKey())))
        .withEndPoint(config.getDatabusUrl().get());

    return clientBuilder.build();
  }

  @Override
  public void export(String localPath) {
    // The record request is built before the existence check, so its payload size is read first;
    // File.length gives 0 for a file that is missing.
    File fileForUploading = new File(localPath);
    DbusClient dbusApi = getApiClient(config);
    PutRecordRequest req = createUploadRequest(localPath);
    LOG.debug("Headers: {}", req.getRecord().getHeaders());
    // Check for file existence along with subsequent checks to avoid race conditions when files are also being
    // consumed by bulk exporters.
    if (!fileForUploading.exists()) {
      LOG.warn("File {} does not exist any more. Possible that the file is pushed already. " +
          "Will not create upload request.", localPath);
      return;
    }
    // Registers the record; the response carries the upload URL used for the PUT below.
    PutRecordResponse resp = dbusApi.putRecord(req);
    LOG.debug("Record ID : {}", resp.getRecord().getRecordId());
    LOG.debug("Status : {}", resp.getRecord().getStatus());
    LOG.debug("Upload URL : {}", resp.getRecord().getUploadUrl());
    LOG.debug("Record size : {}", req.getRecord().getPayloadSize());
    try {
      // URI.create throws IllegalArgumentException, not IOException, for a malformed upload URL,
      // so that case passes the catch below unchanged.
      URI dbusUrl = URI.create(resp.getRecord().getUploadUrl());
      // Do not proceed to upload if the file itself is not existing.
      if (!fileForUploading.exists()) {
        LOG.warn("File {} does not exist any more. Possible that the file is pushed already. " +
            "Will not upload the payload.", localPath);
        return;
      }
      // putPayload follows redirects itself and returns the status of the last PUT; the counters
      // below add the payload size measured when the request was built, not a fresh length.
      int statusCode = putPayload(dbusUrl, fileForUploading, MAX_REDIRECTS);
      // Integer division groups status codes by class: 204 / 100 is 2 and passes, while an
      // unfollowed 307 gives 3 and fails.
      if (statusCode / 100 != 2) {
        throw new IOException("Upload of " + localPath + " failed with HTTP status " + statusCode);
      }
      // increment the data exported size for the stream
      tpCounters.get(streamName).incrementExportedDataSize(req.getRecord().getPayloadSize());
      // Increment the global data size exported counter:
      tpCounters.getDataSizeBean()
          .incrementExportedDataSize(req.getRecord().getPayloadSize());
      LOG.debug("Status code : {}", statusCode);
    } catch (IOException e) {
      // A failed upload status and any I/O error from the PUT both reach the caller as unchecked
      // exceptions, and the counters are left unchanged.
      throw Throwables.propagate(e);
    }

  }

  /**
   * Recursive: each followed 307 sends a fresh PUT of the whole file with one fewer redirect left.
   */
  private int putPayload(URI url, File file, int redirectsLeft) throws IOException {
    HttpPut put = new HttpPut(url);
    put.setEntity(new FileEntity(file));
    HttpResponse response = httpClient.execute(put);
    int status = response.getStatusLine().getStatusCode();

    // On 307 the scheme is stripped from the first Location value, and the rest is used as the
    // host. The original scheme, port, path and query are kept. After MAX_REDIRECTS redirects the
    // 307 is returned as the status.
    if (status == HttpStatus.SC_TEMPORARY_REDIRECT && redirectsLeft > 0) {
      Header[] locations = response.getHeaders("Location");
      if (locations.length > 0) {
        String location = locations[0].getValue();
        if (location.startsWith("https://")) {
          location = location.substring(8);
        } else if (location.startsWith("http://")) {
          location = location.substring(7);
        }

        LOG.warn("Received redirect to {}", location);
        // The redirect response body is released first, so the retried PUT gets the connection.
        EntityUtils.consumeQuietly(response.getEntity());
        try {
          // A URI syntax error falls out of this try, and the 307 status is returned to export,
          // where it fails the 2xx check.
          URI newUrl = new URI(url.getScheme(), url.getUserInfo(), location, url.getPort(),
              url.getPath(), url.getQuery(), url.getFragment());
          return putPayload(newUrl, file, redirectsLeft - 1);
        } catch (URISyntaxException e) {
          LOG.error("Could not create redirect URL: {}", e.getMessage());
        }
      } else {
        LOG.error("Received HTTP redirect with empty Location header.");
      }
    }

    // The entity is consumed on every non-recursive return, so the connection goes back to the
    // client for reuse.
    EntityUtils.consumeQuietly(response.getEntity());
    return status;
  }

  /**
   * Throws RuntimeException when the cluster UUID is null or empty; the same UUID becomes the
   * partition key.
   */
  private PutRecordRequest createUploadRequest(String localPath) {
    PutRecordRequest req = new PutRecordRequest();
    Record record = new Record();

    record.setStreamName(configuredDbusStreamName);

    if (StringUtils.isEmpty(config.getCmClusterUuid())) {
      throw new RuntimeException("No cluster UUID, unable to upload.");
    }

    record.setPartitionKey(config.getCmClusterUuid());
    // Payload size is the file length in bytes at this moment.
    record.setPayloadSize(Paths.get(localPath).toFile().length());

    try {
      addHeaders(record);
    } catch (JsonProcessingException e) {
      throw Throwables.propagate(e);
    }

    req.setRecord(record);
    return req;
  }

  private void addHeaders(Record record) throws JsonProcessingException {
    // Headers are appended to the record's own list in a fixed order: six headers that are always
    // added, then optional ones whose values are non-empty or non-null, then every configured
    // Databus header property.
    List<com.wellerix.altus.dbus.model.Header> headers = record.getHeaders();

    headers.add(header("format", config.getFileFormat().name()));
    headers.add(header("compression", config.getCompressionType().name()));
    headers.add(header("cm-id", config.getCmId()));
    headers.add(header("cdx-stream", this.cdxStream));
    headers.add(header("cluster-type", config.getClusterType()));
    headers.add(header("time-zone", TZ));

    // Add header only if cluster-id is not empty
    if (StringUtils.isNotEmpty(config.getClusterId())) {
      headers.add(header("cluster-id", config.getClusterId()));
    }

    if (StringUtils.isNotEmpty(config.getServiceId())) {
      headers.add(header("Service-id", config.getServiceId()));
    }

    if (StringUtils.isNotEmpty(config.getServiceType())) {
      headers.add(header("service-type", config.getServiceType()));
    }

    if (config.getVersion() != null) {
      headers.add(header("cdh-version", config.getVersion().toString()));
    }

    if (StringUtils.isNotEmpty(config.getClusterDisplayName())) {
      headers.add(header("cluster-display-name", config.getClusterDisplayName()));
    }

    addDatabusHeaders(headers);
  }

  private void addDatabusHeaders(List<com.wellerix.altus.dbus.model.Header> headers)
      throws JsonProcessingException {
    Properties databusHeaderProperties = config.getDatabusHeaderProperties();
    // propertyNames also lists keys from the Properties defaults; entries are appended without
    // checking names already added above, so a property can add a second header with an existing
    // name.
    Enumeration<?> propertyNames = databusHeaderProperties.propertyNames();
    while (propertyNames.hasMoreElements()) {
      String propertyName = (String) propertyNames.nextElement();
      LOG.debug("Processing Databus Header: [" + propertyName + "]");
      headers.add(header(propertyName, databusHeaderProperties.getProperty(propertyName)));
    }
  }

  @Override
  public String getStreamName() {
    return cdxStream;
  }

  @Override
  public boolean isDataExportedSizeThresholdLimitReached() {
    // Reads the global counter, shared by every uploader in the process, not the per-stream one.
    return tpCounters.getDataSizeBean().isDataExportedSizeThresholdLimitReached();
  }

  private com.wellerix.altus.dbus.model.Header header(String name, String value) {
    com.wellerix.altus.dbus.model.Header header = new com.wellerix.altus.dbus.model.Header();
    header.setName(name);
    header.setValue(value);
    return header;
  }
}
