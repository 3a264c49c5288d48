package com.wellerix.cdx.extractor.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.client.util.MD5IdGenerator;
import com.wellerix.cdx.extractor.CdhExecutorFactory;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ClusterManager;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.HMSServiceIdGenerator;
import com.wellerix.cdx.extractor.ServiceManager;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.util.ClusterIdGenerator;
import com.wellerix.cdx.extractor.util.DefaultServiceIdGenerator;
import com.wellerix.cdx.extractor.util.LocalFileTableWriter;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.stubs.hive.HiveMetastoreStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.thrift.server.TServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Against a real Hive 3.1.3 metastore: the HIVE service's task re-extracts a used table and
 * exports it under the id derived from the metastore's UUID.
 */
public class HiveMetastoreExtractionTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void extractsUsedTableFromMetastore() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    TServer hms = HiveMetastoreStandIn.start(port, tmp.newFolder("hms"));
    // The finally block stops the metastore even when an assertion fails.
    try {
      HiveMetastoreStandIn.seed(port);
      String uri = "thrift://127.0.0.1:" + port;
      List<JsonNode> exported = run(uri);
      String hmsId;
      // Taken straight from the metastore, apart from the extractor, to get the expected sourceId.
      try (HiveMetaStoreClient direct = new HiveMetaStoreClient(metastoreConf(uri))) {
        hmsId = MD5IdGenerator.generateIdentity(direct.getMetastoreDbUuid());
      }
      // LinkedListMultimap keeps insertion order across keys, so keys() gives one schemaName per
      // record in the order read, duplicates included, which the next assertion compares.
      ListMultimap<String, JsonNode> records = LinkedListMultimap.create();
      for (JsonNode rec : exported) {
        assertEquals(hmsId, rec.get("sourceId").asText());
        records.put(rec.get("schemaName").asText(), rec);
      }
      assertEquals(ImmutableList.of("HMetastore", "HDatabase", "HTable", "HPartitionBatch",
          "HPartitionBatch"), ImmutableList.copyOf(records.keys()));
      assertTrue(records.get("HMetastore").get(0).get("databases").toString().contains("sales"));
      assertEquals("sales", records.get("HDatabase").get(0).get("name").asText());
      JsonNode table = records.get("HTable").get(0);
      assertEquals("orders", table.get("name").asText());
      // findValuesAsText collects every "name" field under columns in document order, so this
      // checks both the column names and their order.
      assertEquals(ImmutableList.of("id", "amount", "dt"),
          table.get("columns").findValuesAsText("name"));
      JsonNode first = records.get("HPartitionBatch").get(0);
      JsonNode second = records.get("HPartitionBatch").get(1);
      // 3 partitions with part_batch_size 2 give a first batch of 2 and a second batch of 1 that
      // starts at offset 2.
      assertEquals(3, first.get("totalPartitions").asInt());
      assertEquals(2, first.get("partitions").size());
      assertEquals(2, second.get("offset").asInt());
      assertEquals(1, second.get("partitions").size());
    } finally {
      hms.stop();
    }
  }

  /**
   * Runs the HIVE service's tasks as the server does and returns the exported records in order.
   */
  private List<JsonNode> run(String uri) throws Exception {
    File data = tmp.newFolder("data");
    File out = tmp.newFolder("out");
    // The cluster-manager URL and credentials are placeholders, since the CM client is mocked
    // below. With client.type FILE and local export enabled, records are written as files under
    // out.
    MapConfiguration props = new MapConfiguration(new HashMap<String, Object>());
    props.setProperty("home.dir", tmp.newFolder("home").getPath());
    props.setProperty("scm.server.url", "http://127.0.0.1:1");
    props.setProperty("scm.server.user", "admin");
    props.setProperty("scm.server.password", "admin");
    props.setProperty("data.dir", data.getPath());
    props.setProperty("client.type", "FILE");
    props.setProperty("telemetry.local.export.enabled", "true");
    props.setProperty("telemetry.local.export.path", out.getPath());
    props.setProperty("extractor.hive.part_batch_size", "2");
    CdhExtractorOptions options = new CdhExtractorOptions(props);

    ApiCluster cluster = new ApiCluster();
    cluster.setName("cluster1");
    cluster.setFullVersion("7.1.7");
    ApiClusterRef ref = new ApiClusterRef();
    ref.setClusterName("cluster1");
    ApiService hive = new ApiService();
    hive.setName("hive1");
    hive.setType("HIVE");
    hive.setClusterRef(ref);
    HadoopConfiguration conf = new HadoopConfiguration();
    conf.setProperty(HiveExtractorFactory.HIVE_METASTORE_URI_PROP, uri);
    CmApiClient client = mock(CmApiClient.class);
    when(client.getClientConfig(any(ApiCluster.class), eq(hive))).thenReturn(conf);
    when(client.getServiceConfig(eq(hive), any(String.class))).thenReturn("db-setting");

    CdhExecutorFactory executors = new CdhExecutorFactory(options);
    ClusterManager clusterManager = new ClusterManager(new ClusterIdGenerator(), options);
    // HMSServiceIdGenerator is listed first in the generators, ahead of the default one.
    ServiceManager serviceManager = new ServiceManager(clusterManager, ImmutableList.of(
        new HMSServiceIdGenerator(executors, options), new DefaultServiceIdGenerator()));
    HiveExtractorFactory factory = new HiveExtractorFactory(new ExtractorStateStore(options),
        options, new HiveIdGenerator(), clusterManager, serviceManager);

    // Closed before the tasks run, so the sales.orders entry is written out by the time the
    // factory looks for used tables.
    LocalFileTableWriter usedTables = new LocalFileTableWriter(options, "lineage");
    usedTables.addTable("sales", "orders");
    usedTables.close();
    CdhExecutor executor = executors.createExecutor("7.1.7", conf, null, null, 1);
    try {
      // get() waits for each task before the next one starts, so the tasks run one at a time in
      // the order returned, and a failure surfaces as an ExecutionException.
      for (Runnable task : factory.getTasks(client, cluster, hive, conf)) {
        executor.runTask(task).get();
      }
    } finally {
      executor.dispose();
    }
    // Once every task has finished, the factory reports ready even for activity time 0.
    assertTrue(factory.isReadyForShutdown(0));

    List<JsonNode> records = Lists.newArrayList();
    // Searches recursively with no extension filter; each file is parsed as one JSON array, and
    // its elements are appended.
    for (File f : FileUtils.listFiles(out, null, true)) {
      Iterators.addAll(records, new ObjectMapper().readTree(f).elements());
    }
    return records;
  }

  /**
   * A minimal metastore client configuration that sets only the Thrift URI, for the direct UUID
   * lookup.
   */
  private static org.apache.hadoop.conf.Configuration metastoreConf(String uri) {
    org.apache.hadoop.conf.Configuration conf = MetastoreConf.newMetastoreConf();
    MetastoreConf.setVar(conf, MetastoreConf.ConfVars.THRIFT_URIS, uri);
    return conf;
  }
}
