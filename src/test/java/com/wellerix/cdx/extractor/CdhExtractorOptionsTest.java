/*
 * Checks how CdhExtractorOptions reads its settings from a composite configuration of JVM system
 * properties layered over properties supplied by each test. The CM connection and server settings
 * are set as system properties once for the class and cleared afterwards, and each test builds its
 * own configuration through makeConfig. The tests cover per-service Kerberos lookups with defaults
 * and overrides, and the errors raised when a service has only a principal or only a keytab. They
 * also cover conversion of day and second settings to milliseconds, fallback defaults, and
 * per-cluster HDP options.
 */
package com.wellerix.cdx.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cdx.client.util.CdxCompositeConfiguration;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CdhExtractorOptionsTest extends BaseTest {
  /**
   * Read back by testParameterNames. Because they are set as system properties, the system layer
   * in makeConfig returns them to every test here.
   */
  private static final Map<String, String> ENV =
      ImmutableMap.<String, String>builder()
          .put("scm.server.url", "foo")
          .put("scm.server.user", "foo")
          .put("scm.server.password", "foo")
          .put("home.dir", "foo")
          .put("telemetry_publisher.server.port", "1234")
          .put("data.dir", "/tmp")
          .put("telemetry.role.name", "foo")
          .put("telemetrypublisher.http.enable_ssl", "true")
          .build();

  @BeforeClass
  public static void setup() throws Exception {
    // Set once before any test in the class and cleared in cleanup, so each test sees them through
    // SystemConfiguration.
    for (Map.Entry<String, String> e : ENV.entrySet()) {
      System.setProperty(e.getKey(), e.getValue());
    }
  }

  @AfterClass
  public static void cleanup() throws Exception {
    for (String key : ENV.keySet()) {
      // Removes only the keys this class set.
      System.clearProperty(key);
    }
  }

  @Test
  public void testKerberosOptions() throws Exception {
    CdhExtractorOptions options;
    try {
      // Set as system properties before the options are built. Because makeConfig puts the system
      // layer first, the SVC2 assertions expect these values to win over the svc2 values in the
      // properties layer.
      System.setProperty("cdx.extractor.kerberos.SVC2.principal", "svc2.override");
      System.setProperty("cdx.extractor.kerberos.SVC2.keytab", "svc2.override.keytab");
      // SVC.3 puts a dot inside the service name, and the assertions below expect that name to be
      // looked up whole.
      Configuration cfg = makeConfig(
          "cdx.extractor.kerberos.principal", "default",
          "cdx.extractor.kerberos.keytab", "default.keytab",
          "cdx.extractor.kerberos.SVC1.principal", "svc1",
          "cdx.extractor.kerberos.SVC1.keytab", "svc1.keytab",
          "cdx.extractor.kerberos.SVC2.principal", "svc2",
          "cdx.extractor.kerberos.SVC2.keytab", "svc2.keytab",
          "cdx.extractor.kerberos.SVC.3.principal", "svc3",
          "cdx.extractor.kerberos.SVC.3.keytab", "svc3.keytab");
      options = new CdhExtractorOptions(cfg);
    } finally {
      // Cleared only after the options have read the overrides, which the SVC2 assertions below
      // expect.
      System.clearProperty("cdx.extractor.kerberos.SVC2.principal");
      System.clearProperty("cdx.extractor.kerberos.SVC2.keytab");
    }

    // A service with no entries of its own falls back to the default principal and keytab.
    assertEquals("default", options.getKerberosPrincipal("NOCFG"));
    assertEquals("default.keytab", options.getKerberosKeytab("NOCFG"));

    assertEquals("svc1", options.getKerberosPrincipal("SVC1"));
    assertEquals("svc1.keytab", options.getKerberosKeytab("SVC1"));

    assertEquals("svc2.override", options.getKerberosPrincipal("SVC2"));
    assertEquals("svc2.override.keytab", options.getKerberosKeytab("SVC2"));

    assertEquals("svc3", options.getKerberosPrincipal("SVC.3"));
    assertEquals("svc3.keytab", options.getKerberosKeytab("SVC.3"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testMissingKerberosPrincipal() throws Exception {
    // Only a principal is given for SVC, so the constructor is expected to throw. The next test
    // covers the keytab-only case.
    Configuration cfg = makeConfig("cdx.extractor.kerberos.SVC.principal", "svc");
    new CdhExtractorOptions(cfg);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testMissingKerberosKeytab() throws Exception {
    Configuration cfg = makeConfig("cdx.extractor.kerberos.SVC.keytab", "svc");
    new CdhExtractorOptions(cfg);
  }

  @Test
  public void testOozieOption() throws Exception {
    Configuration config = makeConfig("oozie.page_size", "11");
    CdhExtractorOptions options = new CdhExtractorOptions(config);
    // The string value 11 is expected to come back as the number 11.
    assertEquals(11L, options.getExtractorOoziePageSize());
  }

  @Test
  public void testCertValidationAndSafariRetention() throws Exception {
    CdhExtractorOptions options = new CdhExtractorOptions(makeConfig(
        "tls.disable.cert.validation", "false",
        "spark.safari.analysis.extraction.state.retentionDays", "2"));
    // A key set to false keeps validation on; the retention key counts days.
    assertFalse(options.isCertValidationDisabled());
    // Two days times 86,400,000 ms per day gives 172,800,000 ms.
    assertEquals(2 * 86400000L, options.getSafariStateRetentionPeriod());
  }

  @Test
  public void testParameterNames() throws Exception {
    // The properties layer is empty, so only the system properties from ENV are present, and each
    // getter must return the class-wide value.
    CdhExtractorOptions cfg = new CdhExtractorOptions(makeConfig());
    assertEquals(ENV.get("scm.server.url"), cfg.getCmUrl());
    assertEquals(ENV.get("scm.server.user"), cfg.getCmUser());
    assertEquals(ENV.get("scm.server.password"), cfg.getCmPassword());
    // The port is compared as text, so the configured 1234 must come back as the number 1234.
    assertEquals(ENV.get("telemetry_publisher.server.port"), String.valueOf(cfg.getHttpPort()));
    assertEquals(ENV.get("data.dir"), cfg.getDataDir());
    assertEquals(ENV.get("telemetry.role.name"), cfg.getRoleName());
    // Both sides go through Boolean.valueOf, so the comparison holds whether getEnableSsl yields a
    // string or a boolean.
    assertEquals(Boolean.valueOf(ENV.get("telemetrypublisher.http.enable_ssl")), Boolean.valueOf(cfg.getEnableSsl()));
  }

  @Test
  public void testGetMRJobsLookBackPeriodWithValueProvidedInConfiguration() throws Exception {
    Configuration cfg = makeConfig("mr.jobs.lookback_period_in_secs", "20");
    CdhExtractorOptions options = new CdhExtractorOptions(cfg);
    // The setting is in seconds and the getter returns milliseconds, so 20 s times 1000 gives
    // 20000.
    assertEquals(20000L, options.getMRJobsLookbackPeriod());
  }

  @Test
  public void testGetMRJobsLookBackPeriodWithNoValueProvidedInConfiguration() throws Exception {
    // This key matches no option, so the lookback falls back to 120000 ms, which is 120 seconds.
    Configuration cfg = makeConfig("some otherProperty", "20");
    CdhExtractorOptions options = new CdhExtractorOptions(cfg);
    assertEquals(120000L, options.getMRJobsLookbackPeriod());
  }

  @Test
  public void testHdpConfigDisabled() throws Exception {
    Configuration cfg = makeConfig();
    CdhExtractorOptions options = new CdhExtractorOptions(cfg);
    // With hdp.enabled absent from both layers, HDP is expected to stay off.
    assertFalse(options.getHdpExtractorOptions().isHdpEnabled());
  }

  @Test
  public void testHdpConfigEnabled() throws Exception {
    String[] clusterNames = {"c1", "c2"};
    String cluster1 = clusterNames[0];
    String cluster2 = clusterNames[1];
    // The cluster names are joined with the list delimiter so the configuration splits them into a
    // list. The per-cluster keys are built by the HdpExtractorOptions helpers, so the test follows
    // whatever key format those helpers produce.
    Configuration cfg = makeConfig("hdp.enabled", "true",
            "hdp.cluster.names", cluster1 + AbstractConfiguration.getDefaultListDelimiter() + cluster2,
            HdpExtractorOptions.formHdpConfigPathKey(cluster1), "/hdp3_conf_1",
            HdpExtractorOptions.formHdpKeytabFileKey(cluster1), "foo.keytab_1",
            HdpExtractorOptions.formHdpKerberosPrincipalKey(cluster1), "foo_1",
            HdpExtractorOptions.formHdpSparkSSLEnabledKey(cluster1), "true",
            HdpExtractorOptions.formHdpClusterUuidKey(cluster1), "37757ddd-7bb1-4629-8a65-099a785cc311",
            HdpExtractorOptions.formHdpConfigPathKey(cluster2), "/hdp3_conf_2",
            HdpExtractorOptions.formHdpKeytabFileKey(cluster2), "foo.keytab_2",
            HdpExtractorOptions.formHdpKerberosPrincipalKey(cluster2), "foo_2",
            HdpExtractorOptions.formHdpSparkSSLEnabledKey(cluster2), "false",
            HdpExtractorOptions.formHdpClusterUuidKey(cluster2), "37757ddd-7bb1-4629-8a65-099a785cc322"
            );
    CdhExtractorOptions options = new CdhExtractorOptions(cfg);
    assertTrue(options.getHdpExtractorOptions().isHdpEnabled());
    assertEquals("/hdp3_conf_1", options.getHdpExtractorOptions().getHdpConfigPath(cluster1));
    assertEquals("foo.keytab_1", options.getHdpExtractorOptions().getHdpKeytabFile(cluster1));
    assertEquals("foo_1", options.getHdpExtractorOptions().getHdpKerberosPrincipal(cluster1));
    assertTrue(options.getHdpExtractorOptions().isHdpSparkSSLEnabled(cluster1));
    // The names keep the order given, with c1 first and c2 second.
    assertEquals( cluster1, options.getHdpExtractorOptions().getHdpClusterNames()[0]);
    assertEquals("37757ddd-7bb1-4629-8a65-099a785cc311", options.getHdpExtractorOptions().getHdpClusterUuid(cluster1));

    assertEquals("/hdp3_conf_2", options.getHdpExtractorOptions().getHdpConfigPath(cluster2));
    assertEquals("foo.keytab_2", options.getHdpExtractorOptions().getHdpKeytabFile(cluster2));
    assertEquals("foo_2", options.getHdpExtractorOptions().getHdpKerberosPrincipal(cluster2));
    assertFalse(options.getHdpExtractorOptions().isHdpSparkSSLEnabled(cluster2));
    assertEquals(cluster2, options.getHdpExtractorOptions().getHdpClusterNames()[1]);
    assertEquals("37757ddd-7bb1-4629-8a65-099a785cc322", options.getHdpExtractorOptions().getHdpClusterUuid(cluster2));
  }

  private Configuration makeConfig(String... config) {
    // Arguments are key and value pairs, and an odd count is rejected before anything is added.
    Preconditions.checkArgument((config.length % 2) == 0, "Need even number of arguments.");

    PropertiesConfiguration configuration = new PropertiesConfiguration();
    // Steps two at a time. With an even length, the bound config.length - 1 still reaches the last
    // pair: for a length of 4, i takes 0 and then 2.
    for (int i = 0; i < (config.length - 1); i += 2) {
      configuration.addProperty(config[i], config[i+1]);
    }
    Configuration sys = new SystemConfiguration();
    // System properties come first in the list, which is why testKerberosOptions expects them to
    // override properties given here.
    return new CdxCompositeConfiguration(Arrays.<Configuration>asList(sys, configuration));
  }
}
