/*
 * Runs one full cluster-manager poll against a CmStandIn serving stubs/data/cm.json and reads back
 * the cm-snapshot files written to the local copy folder. ClusterManager, ServiceManager and
 * CmExtractionTaskFactory are wired by hand, the way the server wires them. getTasks performs the
 * poll and close ends the export, and only then are the files read. The records are grouped by
 * cluster name and then by service type for the checks.
 */
package com.wellerix.cdx.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cdx.extractor.pushextractor.PushExtractorManager;
import com.wellerix.cdx.extractor.ssl.TrustManagerProvider;
import com.wellerix.cdx.extractor.util.ClusterIdGenerator;
import com.wellerix.cdx.extractor.util.DefaultServiceIdGenerator;
import com.wellerix.cdx.extractor.util.ServiceConfigCache;
import com.wellerix.stubs.cm.CmStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One CM poll against the cluster-manager stand-in exports a cm-snapshot of both clusters, each
 * with its services, the HDFS service URL taken from the NameNode's config.
 */
public class CmSnapshotTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private CmStandIn cm;

  @Before
  public void startStandIn() throws Exception {
    // Port 0 lets the OS choose a port, read back with getPort(). The user and password must match
    // scm.server.user and scm.server.password.
    cm = new CmStandIn(0, new File("stubs/data/cm.json"), "admin", "admin");
    cm.start();
  }

  @After
  public void stopStandIn() {
    // Runs after every test, failed or not, so the port is released.
    cm.stop();
  }

  @Test
  public void testPollExportsClusterSnapshot() throws Exception {
    File out = tmp.newFolder("out");
    PropertiesConfiguration conf = new PropertiesConfiguration();
    conf.addProperty("scm.server.url", "http://127.0.0.1:" + cm.getPort());
    conf.addProperty("scm.server.user", "admin");
    conf.addProperty("scm.server.password", "admin");
    // Port 0 for both ports, so the test needs no fixed free port.
    conf.addProperty("telemetry_publisher.server.port", "0");
    conf.addProperty("telemetry_publisher.debug.port", "0");
    conf.addProperty("data.dir", tmp.newFolder("data").getPath());
    conf.addProperty("client.type", "FILE");
    // These local copies are the only files the test reads.
    conf.addProperty("telemetry.local.export.enabled", "true");
    conf.addProperty("telemetry.local.export.path", out.getPath());
    conf.addProperty("telemetry.navigator.enabled", "true");
    // Navigator files also go to S3; nothing listens there, so only the local copy lands.
    conf.addProperty("aws.s3.bucket.name", "telemetry");
    conf.addProperty("aws.s3.endpoint", "http://127.0.0.1:1");
    conf.addProperty("aws.access.key", "local");
    conf.addProperty("aws.secret", "local");
    CdhExtractorOptions options = new CdhExtractorOptions(conf);
    ClusterManager clusterMgr = new ClusterManager(new ClusterIdGenerator(), options);
    // HMS ids from names too, so no metastore is needed.
    ServiceManager svcMgr = new ServiceManager(clusterMgr,
        Collections.singletonList(new DefaultServiceIdGenerator() {
          @Override
          public boolean isSupportedService(String serviceType) {
            return true;
          }
        }));
    CmExtractionTaskFactory factory = new CmExtractionTaskFactory(options,
        new CdhExecutorFactory(options), new ServiceConfigCache(svcMgr), Lists.newArrayList(),
        new PushExtractorManager(), Lists.newArrayList(), svcMgr, clusterMgr,
        new TrustManagerProvider(null));

    // An empty list means no task is running, so the poll runs now; the returned tasks are not
    // run.
    factory.getTasks(Collections.emptyList());
    // Closing ends the exporters, so the snapshot files exist before they are read.
    factory.close();

    // cluster name -> snapshot record, from every exported cm-snapshot file.
    Map<String, JsonNode> clusters = new TreeMap<>();
    ObjectMapper mapper = new ObjectMapper();
    // Every cm-snapshot file is a JSON array of cluster records, and a later file overwrites an
    // earlier record with the same name.
    for (File f : out.listFiles((d, name) -> name.startsWith("cm-snapshot"))) {
      for (JsonNode cluster : mapper.readTree(f)) {
        clusters.put(cluster.get("name").asText(), cluster);
      }
    }
    // TreeMap keeps the names sorted, so the string form is the same on every run.
    assertEquals("[cluster1, cluster2]", clusters.keySet().toString());
    assertEquals("5.16.2", clusters.get("cluster1").get("version").asText());
    for (JsonNode cluster : clusters.values()) {
      Map<String, JsonNode> services = new TreeMap<>();
      // Keyed by type, so of two services with one type only the last is kept.
      cluster.get("services").forEach(s -> services.put(s.get("type").asText(), s));
      assertTrue(services.keySet().containsAll(
          Lists.newArrayList("HDFS", "HIVE", "IMPALA", "YARN")));
      // The value comes from the NameNode's config in cm.json.
      assertEquals("file:///", services.get("HDFS").get("serviceUrl").asText());
      assertTrue(services.get("HIVE").get("cdxId").asText().length() > 0);
    }
  }
}
