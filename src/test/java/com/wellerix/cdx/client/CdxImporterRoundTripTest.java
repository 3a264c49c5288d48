/*
 * Exports one cluster snapshot and one Hive query lineage graph through the server's exporter
 * chain into an S3StandIn on a free local port, then reads each back with a file importer and
 * compares fields. The export side is configured through CdhExtractorOptions and the import side
 * through plain Properties; the two share only the bucket, endpoint, keys and compression. Order
 * matters: each exporter is closed before anything is imported, and each importer commits before
 * the last check that a fresh importer finds nothing left.
 */
package com.wellerix.cdx.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.DefaultStreams;
import com.wellerix.cdx.extractor.model.Entity;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.graph.LineageGraph;
import com.wellerix.cdx.extractor.util.CdxExporterFactory;
import com.wellerix.stubs.s3.S3StandIn;
import com.google.common.collect.ImmutableList;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.MapConfiguration;
import org.joda.time.Instant;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the server exports to S3 (cm-snapshot, and lineage of a 5.x cluster) is read back by the
 * importer as the same entities, and is gone once committed.
 */
public class CdxImporterRoundTripTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void testExportedRecordsImportBack() throws Exception {
    // Binding port 0 lets the OS pick an unused port; the socket is closed at once so the
    // S3StandIn can bind that port itself.
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    S3StandIn s3 = new S3StandIn(port, tmp.newFolder("s3"));
    s3.start();
    // The finally block stops the S3 service even when an assertion fails.
    try {
      Map<String, Object> conf = new HashMap<>();
      // Port 1 on loopback; the test itself never calls the cluster manager.
      conf.put("scm.server.url", "http://127.0.0.1:1");
      conf.put("scm.server.user", "admin");
      conf.put("scm.server.password", "admin");
      conf.put("data.dir", tmp.getRoot() + "/data");
      // FILE is what options.getExporterType() hands to the ExporterFactory below.
      conf.put("client.type", "FILE");
      conf.put("cm.id", "cm1");
      conf.put("export.period", "1");
      // Must agree with import.compression.type, so the importer can read the gzip files the
      // exporter wrote.
      conf.put("export.compression.type", "gzip");
      // Turns on the S3 upload that the aws.* entries below configure.
      conf.put("telemetry.navigator.enabled", "true");
      conf.put("aws.s3.bucket.name", "bucket");
      conf.put("aws.s3.endpoint", "http://127.0.0.1:" + port);
      conf.put("aws.access.key", "key");
      conf.put("aws.secret", "secret");
      CdhExtractorOptions options = new CdhExtractorOptions(new MapConfiguration(conf));
      ExporterFactory factory = new ExporterFactory(options.getExporterType());

      Cluster cluster = new Cluster();
      cluster.setCdxId("cluster1");
      cluster.setCmUuid("uuid-1");
      cluster.setName("c1");
      cluster.setVersion("5.16.2");
      // A fixed creation time lets the check after import compare an exact Instant.
      cluster.setClusterCreationTime(new Instant(1600000000000L));
      Service service = new Service();
      service.setCdxId("service1");
      service.setType("HIVE");
      LineageGraph graph = new LineageGraph("1.0", "MR", "hash", "select 1",
          new Instant(1700000000000L), 5L, "alice", ImmutableList.of(), ImmutableList.of("job_1"));

      // cm-snapshot is a cluster-level stream, so no cluster or service is passed; the lineage
      // exporter below is per service and gets both.
      CdxExporter<Cluster> snapshots = CdxExporterFactory.createExporter("cm-snapshot", factory,
          options, Cluster.class, -1L, -1L);
      snapshots.send(cluster);
      // Closing ends the export, so the record is uploaded before any importer looks.
      snapshots.close(1, TimeUnit.SECONDS);
      // The cluster's 5.16.2 version makes this 5.x lineage, which the CDH5_HIVE_QUERY_LINEAGE
      // source reads back.
      CdxExporter<LineageGraph> lineage = CdxExporterFactory.createExporter(
          DefaultStreams.HIVE_QUERY_LINEAGE, factory, options, cluster, service,
          LineageGraph.class, -1L, -1L);
      lineage.send(graph);
      lineage.close(1, TimeUnit.SECONDS);

      Properties props = new Properties();
      props.setProperty("aws.access.key", "key");
      props.setProperty("aws.secret", "secret");
      props.setProperty("aws.s3.bucket.name", "bucket");
      props.setProperty("aws.s3.endpoint", "http://127.0.0.1:" + port);
      props.setProperty("import.tmp.dir", tmp.newFolder("import").getPath());
      props.setProperty("import.compression.type", "GZIP");
      CdxImporterFactory importers = new CdxImporterFactory(CdxImporterType.FILE);

      Cluster read = (Cluster) importOne(importers.newImporter(props, CdxSourceType.CM_SNAPSHOT));
      assertEquals("c1", read.getName());
      assertEquals(new Instant(1600000000000L), read.getClusterCreationTime());
      LineageGraph readGraph = (LineageGraph) importOne(
          importers.newImporter(props, CdxSourceType.CDH5_HIVE_QUERY_LINEAGE));
      // The start timestamp is also checked directly, apart from whatever LineageGraph.equals
      // compares.
      assertEquals(graph, readGraph);
      assertEquals(graph.getStartTimestamp(), readGraph.getStartTimestamp());

      // committed, so a new importer finds nothing left
      try (CdxImporter again = importers.newImporter(props, CdxSourceType.CM_SNAPSHOT)) {
        assertFalse(again.poll(0).isPresent());
      }
    } finally {
      s3.stop();
    }
  }

  /**
   * Takes the one entity an importer holds: get() fails the test when nothing was imported, a
   * second poll must be empty, and commit runs before close so the record is consumed.
   */
  private static Entity importOne(CdxImporter importer) throws Exception {
    try {
      Entity entity = importer.poll(0).get();
      assertFalse(importer.poll(0).isPresent());
      importer.commit();
      return entity;
    } finally {
      importer.close();
    }
  }
}
