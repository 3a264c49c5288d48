// Stand-in for the maker's Databus SDK DbusClient: JSON over HTTP to a Databus service.
//   POST <endpoint>/dbus/putRecord      {"record":{streamName,partitionKey,payloadSize,headers}}
//                                        -> {"record":{recordId,status,uploadUrl,...}}
//   POST <endpoint>/dbus/testPutRecord  {} -> {}
// Requests carry the access key id in the x-dbus-access-key-id header; they are not signed with
// the private key. A status other than 2xx fails with an IllegalStateException.
package com.wellerix.altus.dbus.api;

import com.wellerix.altus.authentication.credentials.AltusCredentialsProvider;
import com.wellerix.altus.client.AltusClientConfiguration;
import com.wellerix.altus.dbus.model.PutRecordRequest;
import com.wellerix.altus.dbus.model.PutRecordResponse;
import com.wellerix.altus.dbus.model.TestPutRecordRequest;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class DbusClient {
  static final String ACCESS_KEY_HEADER = "x-dbus-access-key-id";
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

  private final AltusCredentialsProvider credentials;
  private final String endPoint;
  private final CloseableHttpClient httpClient;

  DbusClient(AltusClientConfiguration configuration, AltusCredentialsProvider credentials,
      String endPoint) {
    this.credentials = credentials;
    this.endPoint = StringUtils.removeEnd(endPoint, "/");
    HttpClientBuilder builder = HttpClientBuilder.create()
        .setUserAgent(configuration.getClientApplicationName());
    if (configuration.getProxyUri() != null) {
      URI proxy = URI.create(configuration.getProxyUri());
      builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort(), proxy.getScheme()));
      if (configuration.getProxyUsername() != null) {
        BasicCredentialsProvider proxyCredentials = new BasicCredentialsProvider();
        proxyCredentials.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
            new UsernamePasswordCredentials(configuration.getProxyUsername(),
                configuration.getProxyPassword()));
        builder.setDefaultCredentialsProvider(proxyCredentials);
      }
    }
    this.httpClient = builder.build();
  }

  /** Registers a record; the response tells where to PUT its payload. */
  public PutRecordResponse putRecord(PutRecordRequest request) {
    return post("/dbus/putRecord", request, PutRecordResponse.class);
  }

  /** Checks that the service answers and accepts the credentials. */
  public void testPutRecord(TestPutRecordRequest request) {
    post("/dbus/testPutRecord", request, Object.class);
  }

  private <T> T post(String path, Object body, Class<T> responseType) {
    HttpPost post = new HttpPost(endPoint + path);
    try {
      post.setHeader(ACCESS_KEY_HEADER, credentials.getCredentials().getAccessKeyId());
      post.setEntity(new StringEntity(MAPPER.writeValueAsString(body),
          ContentType.APPLICATION_JSON));
      HttpResponse response = httpClient.execute(post);
      String answer = response.getEntity() == null ? ""
          : EntityUtils.toString(response.getEntity());
      int status = response.getStatusLine().getStatusCode();
      if (status / 100 != 2) {
        throw new IllegalStateException(post.getURI() + " answered " + status + ": "
            + answer);
      }
      return MAPPER.readValue(answer, responseType);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot reach Databus at " + post.getURI(), e);
    } finally {
      post.releaseConnection();
    }
  }
}
