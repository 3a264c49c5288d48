/*
 * Command-line check that a Databus endpoint accepts a test record. Each argument is a properties
 * file path, and all the files are merged into one configuration. The Altus keys and any proxy
 * password are decrypted before a DbusClient is built and a TestPutRecordRequest is sent. Any
 * failure propagates out of main as an exception, and the success line prints only after
 * testPutRecord returns.
 */
package com.wellerix.cdx.client;

import com.wellerix.altus.authentication.credentials.BasicAltusCredentials;
import com.wellerix.altus.authentication.credentials.StaticAltusCredentialsProvider;
import com.wellerix.altus.client.AltusClientConfigurationBuilder;
import com.wellerix.altus.dbus.api.DbusClient;
import com.wellerix.altus.dbus.api.DbusClientBuilder;
import com.wellerix.altus.dbus.model.TestPutRecordRequest;
import com.wellerix.cdx.client.util.CdxCompositeConfiguration;
import com.wellerix.enterprise.crypto.EncryptUtil;

import java.security.GeneralSecurityException;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

/**
 * Simple tool to test the databus connection given config input.
 */
public class TestDatabusConnection {

  private static final String JAVAX_NET_SSL_TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";


  public static void main(String... args) throws Exception {
    CdxCompositeConfiguration allConfigs = new CdxCompositeConfiguration();
    // Each argument must name a readable properties file; otherwise PropertiesConfiguration throws
    // ConfigurationException.
    for (String config : args) {
      allConfigs.addConfiguration(new PropertiesConfiguration(config));
    }

    // decrypt trust store password
    fixSSLTrustStorePropertiesIfProvided();

    String endpoint = allConfigs.getString("telemetry.altus.url");
    String access_key_id = allConfigs.getString("altus.access.key.id");
    String private_key = allConfigs.getString("altus.private.key");

    // Reuses the ExporterConfig decryption, so unset keys stay null here instead of failing.
    private_key = ExporterConfig.getAltusPrivateKey(private_key);
    access_key_id = ExporterConfig.getAltusAccessKeyId(access_key_id);

    AltusClientConfigurationBuilder altusClientConfiguration = AltusClientConfigurationBuilder.defaultBuilder().
      withClientApplicationName("TestDatabusConnection");
    if (allConfigs.getBoolean("telemetrypublisher.proxy.enabled", false)) {
      String proxyUri = String.format("%s://%s:%s",
        allConfigs.getString("telemetrypublisher.proxy.scheme", "http"),
        allConfigs.getString("telemetrypublisher.proxy.server"),
        allConfigs.getString("telemetrypublisher.proxy.port"));
      String password = allConfigs.getString("telemetrypublisher.proxy.password");
      password = password == null ? null : EncryptUtil.decryptUsingEnvironment(allConfigs.getString("telemetrypublisher.proxy.password"), "MGMT_DAEMON_CREDENTIAL_PASSWORD");
      System.out.println("Proxy URI: " + proxyUri);
      altusClientConfiguration
        .withProxyUri(proxyUri)
        .withProxyUsername(allConfigs.getString("telemetrypublisher.proxy.user"))
        .withProxyPassword(password);
    }

    DbusClientBuilder clientBuilder = DbusClientBuilder.defaultBuilder()
      .withClientConfiguration(altusClientConfiguration.build())
      .withCredentials(new StaticAltusCredentialsProvider(new BasicAltusCredentials(access_key_id, private_key)))
      .withEndPoint(endpoint);
    DbusClient api = clientBuilder.build();
    TestPutRecordRequest req = new TestPutRecordRequest();
    // Sends an empty test request; any exception thrown here ends main before the success message.
    api.testPutRecord(req);
    System.out.println("Successfully tested Altus connection");
  }

  /**
   * Must run before the client is built: it expects the JVM property to hold an encrypted trust
   * store password and replaces it with the decrypted value.
   */
  private static void fixSSLTrustStorePropertiesIfProvided() throws GeneralSecurityException {
    String sslPassword =
      System.getProperty(JAVAX_NET_SSL_TRUST_STORE_PASSWORD);
    if (StringUtils.isEmpty(sslPassword)) {
      // ssl password is empty - nothing to do
      return;
    }

    // decrypt the ssl password property and set it again
    sslPassword = EncryptUtil.decryptUsingEnvironment(
      sslPassword,
      "MGMT_DAEMON_CREDENTIAL_PASSWORD");
    // Overwrites the system property, so any code that reads it later in this JVM gets the
    // decrypted password.
    System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASSWORD, sslPassword);
  }

}
