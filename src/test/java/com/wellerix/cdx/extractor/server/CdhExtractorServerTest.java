package com.wellerix.cdx.extractor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.stubs.cm.CmStandIn;
import com.wellerix.stubs.s3.S3StandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server as its start command does (CM mode, against the cluster-manager and S3
 * stand-ins) and calls each route of its REST API.
 */
public class CdhExtractorServerTest {
  /**
   * Written with single quotes, which startServer turns into double quotes before the file is
   * written. The metastore URI points at port 1, with one connect retry and no delay.
   */
  private static final String CM_DATA = "{'hosts':[],'clusters':[{'name':'c1','displayName':'C1',"
      + "'fullVersion':'7.1.7','uuid':'0b7e6c1a-2f1e-4d8a-9c3b-5a6d7e8f9a0b','services':["
      + "{'name':'hive','type':'HIVE','serviceState':'STARTED','config':{"
      + "'hive_metastore_database_host':'db','hive_metastore_database_name':'metastore',"
      + "'hdfs_service':'hdfs'},"
      + "'clientConfig':{'hive-site.xml':{'hive.metastore.uris':'thrift://127.0.0.1:1',"
      + "'hive.metastore.connect.retries':'1','hive.metastore.client.connect.retry.delay':'0'}}},"
      + "{'name':'impala','type':'IMPALA','serviceState':'STARTED','config':{'hive_service':'hive'}},"
      + "{'name':'spark','type':'SPARK2_ON_YARN','serviceState':'STARTED'},"
      + "{'name':'hdfs','type':'HDFS','serviceState':'STARTED',"
      + "'clientConfig':{'core-site.xml':{'fs.defaultFS':'file:///'}}}]}]}";

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static CmStandIn cm;
  private static S3StandIn s3;
  private static String url;
  private static File out;
  private static File data;

  @BeforeClass
  public static void startServer() throws Exception {
    File cmData = tmp.newFile("cm.json");
    FileUtils.writeStringToFile(cmData, CM_DATA.replace('\'', '"'), StandardCharsets.UTF_8);
    cm = new CmStandIn(0, cmData, "admin", "admin");
    cm.start();
    // The port is found by binding and releasing it, so it is only free until something else binds
    // it.
    int s3Port = freePort();
    s3 = new S3StandIn(s3Port, tmp.newFolder("s3"));
    s3.start();
    int port = freePort();
    out = tmp.newFolder("out");
    data = tmp.newFolder("data");
    File props = tmp.newFile("server.properties");
    FileUtils.writeLines(props, Arrays.asList(
        "scm.server.url=http://127.0.0.1:" + cm.getPort(), "scm.server.user=admin",
        "scm.server.password=admin", "cm.id=test-cm",
        "telemetry_publisher.server.port=" + port, "telemetry_publisher.debug.port=" + freePort(),
        "telemetry_publisher.debug.server.interface=127.0.0.1",
        "data.dir=" + data, "extractor.poll_period=1", "export.period=1", "client.type=FILE",
        "telemetry.local.export.enabled=true", "telemetry.local.export.path=" + out,
        "telemetry.navigator.enabled=true", "aws.s3.bucket.name=telemetry",
        "aws.s3.endpoint=http://127.0.0.1:" + s3Port, "aws.access.key=k", "aws.secret=s"));
    // main runs on its own thread, and any exception is rethrown unchecked there. As a daemon
    // thread it does not keep the JVM alive after the tests.
    Thread server = new Thread(() -> {
      try {
        CdhExtractorServer.main(props.getPath());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    server.setDaemon(true);
    server.start();
    url = "http://127.0.0.1:" + port;
    // Up to 120 tries 500 ms apart, about 60 seconds. call answers "0" while nothing listens, so
    // the loop keeps waiting. If the server never comes up, the loop simply ends and the tests
    // fail.
    for (int i = 0; i < 120 && !call("GET", "/version", null)[0].equals("200"); i++) {
      Thread.sleep(500);
    }
  }

  @AfterClass
  public static void stopStandIns() {
    cm.stop();
    s3.stop();
  }

  @Test
  public void testVersion() throws Exception {
    // call's status and body are joined by Arrays.toString, here "[200, v1]".
    assertEquals("[200, v1]", Arrays.toString(call("GET", "/version", null)));
  }

  @Test
  public void testAuditsAndProfiles() throws Exception {
    String audit = "[{'hive':{'serviceName':'hive','eventTime':5,'username':'u','allowed':true}}]";
    // 204 means the body was accepted; post retries while the route still answers 400.
    assertEquals(204, post("/v1/audits/c1/hive", audit));
    assertEquals(204, post("/v1/impalaProfiles/c1/impala", "['profile-1']"));
    assertTrue(waitForExport("hive-query-audits").contains("\"username\":\"u\""));
    assertTrue(waitForExport("impala-query-profile").contains("profile-1"));
  }

  @Test
  public void testQueryLineage() throws Exception {
    String graph = "[{'timestamp':1,'hash':'h1','queryText':'insert into db.t2 select * from db.t1',"
        + "'edges':[{'sources':[1],'targets':[0],'edgeType':'PROJECTION'}],'vertices':["
        + "{'id':0,'vertexType':'COLUMN','vertexId':'db.t2.a'},"
        + "{'id':1,'vertexType':'COLUMN','vertexId':'db.t1.a'}]}]";
    assertEquals(204, post("/v1/operations/c1/hive", graph));
    assertTrue(waitForExport("hive-query-lineage").contains("\"schemaName\":\"LineageGraph\""));
    // Used tables are stored as "db:table"; db.t1 is the source of the insert.
    assertTrue(usedTables().contains("db:t1"));
  }

  @Test
  public void testSparkLineage() throws Exception {
    String graph = "[{'applicationId':'app-1','yarnApplicationId':'application_1_1',"
        + "'inputs':[{'dataSourceType':'hive','source':'db.in'}],"
        + "'outputs':[{'dataSourceType':'hive','source':'db.out'}]}]";
    assertEquals(204, post("/v1/operations/spark/c1/spark", graph));
    assertTrue(waitForExport("spark-on-yarn-lineage").contains("SparkLineageGraph"));
    // The Spark graph's hive output db.out is recorded as a used table.
    assertTrue(usedTables().contains("db:out"));
  }

  @Test
  public void testMistakes() throws Exception {
    // call is used directly because these 400s are expected; post would retry them. HDFS has no
    // push extractor.
    String[] noExtractor = call("POST", "/v1/operations/c1/hdfs", "[]");
    assertEquals("400", noExtractor[0]);
    assertTrue(noExtractor[1].contains("\"message\":\"No push extractor"));
    String[] malformed = call("POST", "/v1/operations/c1/hive", "[{'timestamp':");
    assertEquals("400", malformed[0]);
    // The truncated body gets a 400 whose text includes the JSON parser's "end-of-input".
    assertTrue(malformed[1].contains("end-of-input"));
  }

  @Test
  public void testShutdown() throws Exception {
    // Either answer is accepted, because readiness depends on where the server's polls and exports
    // stand at the moment of the call.
    String[] answer = {"[200, true]", "[200, false]"};
    assertTrue(Arrays.asList(answer).contains(Arrays.toString(call("GET", "/v1/shutdown/0", null))));
  }

  /** Posts until the push extractor, registered by a later CM poll, takes the body. */
  private static int post(String path, String json) throws Exception {
    String status = "";
    // Up to 60 tries 500 ms apart. Only 400 is retried, and if it persists the last status, 400,
    // is returned.
    for (int i = 0; i < 60 && (status = call("POST", path, json)[0]).equals("400"); i++) {
      Thread.sleep(500);
    }
    return Integer.parseInt(status);
  }

  private static String waitForExport(String stream) throws Exception {
    for (int i = 0; i < 60; i++) {
      // The first file whose name starts with the stream name; after about 30 seconds with none,
      // "" is returned, so the caller's contains check fails.
      File[] files = out.listFiles((d, name) -> name.startsWith(stream));
      if (files.length > 0) {
        return FileUtils.readFileToString(files[0], StandardCharsets.UTF_8);
      }
      Thread.sleep(500);
    }
    return "";
  }

  private static String usedTables() throws IOException {
    StringBuilder all = new StringBuilder();
    // Joins the contents of every file in UsedTablesStore so a table can be found whichever file
    // holds it.
    for (File f : new File(data, "UsedTablesStore").listFiles()) {
      all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }
    return all.toString();
  }

  /** Returns the status and the body of one call; status 0 while the server is not up. */
  private static String[] call(String method, String path, String json) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
      c.setRequestMethod(method);
      c.setRequestProperty("Accept", "*/*");
      if (json != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
          os.write(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
      }
      // Bodies of error statuses come from the error stream, which can be null, in which case the
      // body is "".
      InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
      String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
      return new String[] {String.valueOf(c.getResponseCode()), body};
    } catch (IOException e) {
      // A connection failure becomes status "0" with the exception text as the body.
      return new String[] {"0", e.toString()};
    }
  }

  private static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }
}
