/*
 * Drives each upload target of the bulk exporter (a local copy folder, S3 and Databus) by
 * exporting one record through the server's own path, then inspecting what arrived. setUp fills a
 * shared conf map plus a cluster and a service. Each test adds its target's settings and then
 * calls export, which builds fresh options from the map, so every setting must be in place before
 * export runs. Databus is served either by DatabusStandIn started through its main method, or by
 * an HttpServer from databusAnswering that scripts the status of each payload PUT.
 */
package com.wellerix.cdx.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.DefaultStreams;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.graph.LineageGraph;
import com.wellerix.cdx.extractor.util.CdxExporterFactory;
import com.wellerix.stubs.databus.DatabusStandIn;
import com.wellerix.stubs.s3.S3StandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each uploader as the server builds it: options -> CdxExporterFactory -> ExporterFactory(FILE) ->
 * CdxBulkExporter, with records sent and the exporter closed.
 */
public class ExporterUploadersTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit builds a new instance per test, so each test starts from only what setUp puts here.
   */
  private final Map<String, Object> conf = new HashMap<>();
  private Cluster cluster;
  private Service service;

  @Before
  public void setUp() {
    conf.put("scm.server.url", "http://127.0.0.1:1");
    conf.put("scm.server.user", "admin");
    conf.put("scm.server.password", "admin");
    // The export folder checked later, data/export, lies under this directory.
    conf.put("data.dir", tmp.getRoot() + "/data");
    conf.put("client.type", "FILE");
    conf.put("cm.id", "cm1");
    conf.put("export.period", "1");
    cluster = new Cluster();
    cluster.setCdxId("cluster1");
    cluster.setCmUuid("uuid-1");
    cluster.setName("c1");
    // The major version 7 shows up as CDH7 in the S3 key and as the cdh-version header.
    cluster.setVersion("7.1.7");
    service = new Service();
    service.setCdxId("service1");
    service.setType("IMPALA");
    service.setName("impala");
  }

  /**
   * Options are read from conf at call time. A null cluster means a cluster-level stream, and then
   * no service is passed either. One record is sent and the exporter is closed with a one-second
   * wait.
   */
  private <T> void export(String stream, Cluster cluster, Class<T> type, T record)
      throws IOException {
    CdhExtractorOptions options = new CdhExtractorOptions(new MapConfiguration(conf));
    CdxExporter<T> exporter = CdxExporterFactory.createExporter(stream,
        new ExporterFactory(options.getExporterType()), options, cluster,
        cluster == null ? null : service, type, -1L, options.getDiscardFilesRentionPeriod());
    exporter.send(record);
    exporter.close(1, TimeUnit.SECONDS);
  }

  /**
   * Binds port 0 to learn a free port, then frees it for the server under test.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test
  public void testLocalCopy() throws Exception {
    File copies = tmp.newFolder("copies");
    conf.put("telemetry.local.export.enabled", "true");
    conf.put("telemetry.local.export.path", copies.getPath());
    // cm-snapshot takes the cluster itself as its record and no cluster context.
    export("cm-snapshot", null, Cluster.class, cluster);

    File[] files = copies.listFiles();
    assertEquals(1, files.length);
    // The name starts with the stream, then "clusters", then the cm.id value cm1.
    assertTrue(files[0].getName().startsWith("cm-snapshot-clusters-cm1-"));
    // The file holds a JSON array of records; the first is the cluster, tagged with schemaName
    // Cluster.
    JsonNode json = new ObjectMapper().readTree(files[0]);
    assertEquals("Cluster", json.get(0).get("schemaName").asText());
    assertEquals("c1", json.get(0).get("name").asText());
    // uploaded everywhere, so the export folder is emptied
    assertEquals(0, new File(tmp.getRoot(), "data/export").list().length);
  }

  @Test
  public void testS3() throws Exception {
    int port = freePort();
    S3StandIn s3 = new S3StandIn(port, tmp.newFolder("s3"));
    s3.start();
    try {
      conf.put("telemetry.navigator.enabled", "true");
      conf.put("aws.s3.bucket.name", "bucket");
      conf.put("aws.s3.endpoint", "http://127.0.0.1:" + port);
      conf.put("aws.access.key", "key");
      conf.put("aws.secret", "secret");
      // This name and cm.id form the altus:cm1 part of the object key.
      conf.put("altus.cluster.name", "altus");
      LineageGraph graph = new LineageGraph("1.0", "MR", "hash", "select 1",
          new Instant(1700000000000L), 5L, "alice", ImmutableList.of(), ImmutableList.of("job_1"));
      export(DefaultStreams.HIVE_QUERY_LINEAGE, cluster, LineageGraph.class, graph);

      // Points the SDK client at the local S3 service with the same keys the exporter used.
      AmazonS3 client = AwsS3ClientFactory.withEndpoint(
          new AmazonS3Client(new BasicAWSCredentials("key", "secret")), "http://127.0.0.1:" + port);
      List<S3ObjectSummary> objects = client.listObjects("bucket", "cdx/").getObjectSummaries();
      assertEquals(1, objects.size());
      // cdx/services/CDH<major>/<stream>/<altus cluster>:<cm id>/<upload time>/<cluster>/<service>
      String key = objects.get(0).getKey();
      // Besides the layout in the comment above, this pins CDH7 from version 7.1.7, the stream
      // name, and the cdxIds cluster1 and service1.
      assertTrue(key, key.matches(
          "cdx/services/CDH7/hive-query-lineage/altus:cm1/\\d{17}/cluster1/service1"));
      String body = client.getObjectAsString("bucket", key);
      // The body is the serialized graph, so its query text appears as the queryText field.
      assertTrue(body, body.contains("\"queryText\":\"select 1\""));
    } finally {
      s3.stop();
    }
  }

  @Test
  public void testDatabus() throws Exception {
    int port = freePort();
    File accepted = tmp.newFile("databus.json");
    // The accepted key id must equal altus.access.key.id below.
    FileUtils.writeStringToFile(accepted, "{\"accessKeyIds\":[\"id1\"]}", StandardCharsets.UTF_8);
    File store = tmp.newFolder("databus");
    // Arguments are the port, the accepted-keys file and the folder where records are stored.
    DatabusStandIn.main(new String[] {String.valueOf(port), accepted.getPath(), store.getPath()});
    conf.put("telemetry.wa.enabled", "true");
    conf.put("telemetry.altus.url", "http://127.0.0.1:" + port);
    conf.put("altus.access.key.id", "id1");
    conf.put("altus.private.key", "private");
    // Comes back as the env header checked below.
    conf.put("databus.header.env", "test");
    export(DefaultStreams.IMPALA_QUERY_PROFILE, cluster, String.class, "profile-1");

    // Records are kept per stream in a folder named after the stream, each as a .json description
    // beside a .payload file.
    File[] records = new File(store, "ImpalaQueryProfile").listFiles((d, n) -> n.endsWith(".json"));
    assertEquals(1, records.length);
    JsonNode record = new ObjectMapper().readTree(records[0]);
    assertEquals("UPLOADED", record.get("status").asText());
    // The partition key is the cluster's cmUuid set in setUp.
    assertEquals("uuid-1", record.get("partitionKey").asText());
    Map<String, String> headers = new HashMap<>();
    // Headers arrive as a list of name/value objects, flattened here into a map.
    for (JsonNode header : record.get("headers")) {
      headers.put(header.get("name").asText(), header.get("value").asText());
    }
    assertEquals("impala-query-profile", headers.get("cdx-stream"));
    assertEquals("cluster1", headers.get("cluster-id"));
    assertEquals("service1", headers.get("Service-id"));
    assertEquals("7.1.7", headers.get("cdh-version"));
    assertEquals("test", headers.get("env"));
    File payload = new File(records[0].getPath().replace(".json", ".payload"));
    // The payload is a JSON array of the sent records, so the single string gives ["profile-1"].
    assertEquals("[\"profile-1\"]", FileUtils.readFileToString(payload, StandardCharsets.UTF_8));
  }

  /**
   * A Databus service whose payload PUTs answer, in turn, the given statuses; a 307 sends the
   * client to the host localhost. Returns the payloads it took.
   */
  private List<String> databusAnswering(Integer... putStatuses) throws IOException {
    // Each payload PUT takes the next status from the queue in order.
    int port = freePort();
    Deque<Integer> answers = new ArrayDeque<>(Arrays.asList(putStatuses));
    List<String> payloads = new ArrayList<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
      int status = 200;
      // A non-PUT request gets 200 and an uploadUrl pointing back at this server's /upload, so the
      // payload PUT also comes here.
      String answer = "{\"record\":{\"recordId\":\"r1\",\"uploadUrl\":\"http://127.0.0.1:" + port
          + "/upload\"}}";
      if (exchange.getRequestMethod().equals("PUT")) {
        status = answers.poll();
        answer = "moved";
        // Every PUT answer carries this Location, though only the 307 acts on it.
        exchange.getResponseHeaders().set("Location", "http://localhost");
        // A payload counts as taken only when its PUT is answered 200.
        if (status == 200) {
          payloads.add(new String(body, StandardCharsets.UTF_8));
        }
      }
      // The length in characters equals the byte length, since the answer is ASCII.
      exchange.sendResponseHeaders(status, answer.length());
      exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
      exchange.close();
    });
    server.start();
    // A second call overwrites telemetry.altus.url, so later exports go to the newer server.
    conf.put("telemetry.wa.enabled", "true");
    conf.put("telemetry.altus.url", "http://127.0.0.1:" + port);
    conf.put("altus.access.key.id", "id1");
    conf.put("altus.private.key", "private");
    return payloads;
  }

  @Test
  public void testDatabusPayloadRedirectAndError() throws Exception {
    // The redirected PUT is sent, and its file leaves the export folder.
    List<String> payloads = databusAnswering(307, 200);
    // Two PUTs happen here: the 307 answer, then the redirected one that gets 200.
    export(DefaultStreams.IMPALA_QUERY_PROFILE, cluster, String.class, "profile-1");
    assertEquals(ImmutableList.of("[\"profile-1\"]"), payloads);
    File exportDir = new File(tmp.getRoot(), "data/export");
    assertEquals(0, exportDir.list().length);

    // A refused PUT is a failed upload: the file stays for the next export.
    payloads = databusAnswering(500);
    // The 500 answer means no payload is kept.
    export(DefaultStreams.IMPALA_QUERY_PROFILE, cluster, String.class, "profile-2");
    assertEquals(0, payloads.size());
    // One file is left in the export folder after the refused upload.
    assertEquals(1, exportDir.list().length);
  }
}
