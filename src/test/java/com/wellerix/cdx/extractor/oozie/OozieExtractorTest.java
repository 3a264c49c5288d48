package com.wellerix.cdx.extractor.oozie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.stubs.oozie.OozieServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.MapConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Polls the stand-in Oozie server (stubs/data/oozie.json, more workflows than a page) with the
 * factory's extractor, as the scheduler does, and reads back what the exporter copied out.
 */
public class OozieExtractorTest {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final int PAGE_SIZE = 3;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void exportsEachFinishedWorkflowOnceAndRunningOnesOnceFinished() throws Exception {
    exportsUnfinishedOnceFinished("RUNNING");
  }

  @Test
  public void exportsSuspendedWorkflowOnceFinished() throws Exception {
    exportsUnfinishedOnceFinished("SUSPENDED");
  }

  private void exportsUnfinishedOnceFinished(String status) throws Exception {
    // Read relative to the working directory, so the test must run from the directory that holds
    // stubs/.
    ObjectNode data = (ObjectNode) MAPPER.readTree(new File("stubs/data/oozie.json"));
    Set<String> finished = Sets.newHashSet();
    ObjectNode running = null;
    // Any workflow not RUNNING counts as finished and its id is expected once in the first export.
    for (JsonNode wf : data.get("workflows")) {
      if ("RUNNING".equals(wf.get("status").asText())) {
        running = (ObjectNode) wf;
      } else {
        finished.add(wf.get("id").asText());
      }
    }
    // More finished workflows than PAGE_SIZE force the extractor through several pages, and an
    // unfinished one must exist for the later steps.
    assertTrue(finished.size() > PAGE_SIZE && running != null);
    // running is a node inside data, so changing it here changes what gets written to dataFile.
    running.put("status", status);
    File dataFile = tmp.newFile("oozie.json");
    MAPPER.writeValue(dataFile, data);
    File out = tmp.newFolder("out");
    // A page size of 3 exercises paging; max_retries 0 keeps a failing request from being tried
    // again. The SCM settings are placeholders.
    CdhExtractorOptions options = new CdhExtractorOptions(new MapConfiguration(
        ImmutableMap.<String, Object>builder().put("home.dir", tmp.getRoot().getPath())
            .put("scm.server.url", "http://127.0.0.1:1").put("scm.server.user", "admin")
            .put("scm.server.password", "admin").put("data.dir", tmp.getRoot().getPath())
            .put("client.type", "FILE").put("oozie.page_size", PAGE_SIZE).put("oozie.max_retries", 0)
            .put("telemetry.local.export.enabled", true)
            .put("telemetry.local.export.path", out.getPath()).build()));
    OozieExtractorFactory factory = new OozieExtractorFactory(new ExtractorStateStore(options),
        options, new OozieIdGenerator(), null, null);
    Cluster cluster = new Cluster();
    cluster.setVersion("7.1.7");
    Service service = new Service();
    service.setName("oozie");
    service.setCdxId("oozie-cdx-id");
    // Port 0 lets the server take any free port, which is then read back for the URL.
    HttpServer server = OozieServer.start(0, dataFile);
    String url = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      // A new extractor for every poll, so whatever stops a workflow from being sent twice must be
      // kept outside the extractor instance.
      List<JsonNode> exported = poll(factory.createExtractor(url, cluster, service), out);
      Set<String> ids = Sets.newHashSet();
      for (JsonNode job : exported) {
        ids.add(job.get("jobId").asText());
        assertTrue(job.get("actions").size() > 0 && job.get("workflowXml").asText().contains("<workflow-app"));
      }
      assertEquals(finished.size(), exported.size());
      assertEquals(finished, ids);
      // still unfinished at the next poll: not sent, nor dropped as a failure
      assertTrue(poll(factory.createExtractor(url, cluster, service), out).isEmpty());

      // Marked finished with endTime set to its lastModTime, then written to the file the server
      // reads.
      running.put("status", "SUCCEEDED").put("endTime", running.get("lastModTime").asText());
      MAPPER.writeValue(dataFile, data);
      exported = poll(factory.createExtractor(url, cluster, service), out);
      assertEquals(1, exported.size());
      assertEquals(running.get("id").asText(), exported.get(0).get("jobId").asText());
      assertEquals("SUCCEEDED", exported.get(0).get("status").asText());

      assertTrue(poll(factory.createExtractor(url, cluster, service), out).isEmpty());
    } finally {
      server.stop(0);
    }
  }

  /** Runs one extraction and returns the records exported by it. */
  private static List<JsonNode> poll(OozieExtractorShim extractor, File out) throws Exception {
    extractor.run();
    List<JsonNode> records = Lists.newArrayList();
    for (File file : out.listFiles()) {
      MAPPER.readTree(file).forEach(records::add);
      // Deleting each file after reading it means the next poll sees only its own output.
      assertTrue(file.delete());
    }
    return records;
  }
}
