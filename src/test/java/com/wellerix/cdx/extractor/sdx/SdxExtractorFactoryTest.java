/*
 * Puts three zip files in a local directory that stands in for the HDFS staging root: two named
 * with this cluster's UUID and one with another UUID. It then runs the factory's tasks for the
 * HDFS service one after another on a cluster executor. Afterwards the staging directory must be
 * empty, the export folder must hold exactly this cluster's two zips, and the other cluster's zip
 * must sit in the storage directory. A second ExtractorStateStore must be able to load both state
 * types under the service's id.
 */
package com.wellerix.cdx.extractor.sdx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.CdhExecutorFactory;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ClusterManager;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.ServiceManager;
import com.wellerix.cdx.extractor.util.ClusterIdGenerator;
import com.wellerix.cdx.extractor.util.DefaultServiceIdGenerator;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.MapConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One poll of the staging HDFS service (the local file system here), its tasks run in order on a
 * cluster executor as the scheduler runs them.
 */
public class SdxExtractorFactoryTest {
  private static final String UUID = "3f6c2a1e-8b4d-4c7a-9e21-5d0b7a9c1e41";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void exportsThisClustersStagedZipsAndKeepsBothStates() throws Exception {
    File staging = tmp.newFolder("staging");
    File out = tmp.newFolder("out");
    // The UUID in each file name matches the cluster's UUID set below; the other file carries a
    // different UUID.
    String[] ours = {"smallfiles_" + UUID + "_1.zip", "smallfiles_" + UUID + "_2.zip"};
    String other = "smallfiles_b2e9d4c7-1a3f-4e8b-8c5d-7f2a6e0d9b13_1.zip";
    // Each file's content is its own name, so exported files can be matched by content whatever
    // they are renamed to.
    for (String name : new String[] {ours[0], ours[1], other}) {
      Files.write(new File(staging, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
    }
    // The staging service name "hdfs" matches the service built below, the staging root is the
    // local folder, and the dfs user is the current OS user.
    CdhExtractorOptions options = new CdhExtractorOptions(new MapConfiguration(
        ImmutableMap.<String, Object>builder().put("home.dir", tmp.getRoot().getPath())
            .put("scm.server.url", "http://127.0.0.1:1").put("scm.server.user", "admin")
            .put("scm.server.password", "admin").put("data.dir", tmp.getRoot().getPath())
            .put("client.type", "FILE").put("telemetry.local.export.enabled", true)
            .put("telemetry.local.export.path", out.getPath())
            .put("nav.smallfiles.reporting.enabled", true)
            .put("nav.smallfiles.hdfs.staging.service.name", "hdfs")
            .put("nav.smallfiles.hdfs.staging.root.path", staging.getPath())
            .put("telemetrypublisher.dfs.user", System.getProperty("user.name")).build()));
    ClusterManager clusterManager = new ClusterManager(new ClusterIdGenerator(), options);
    ServiceManager serviceManager = new ServiceManager(clusterManager,
        Collections.singletonList(new DefaultServiceIdGenerator()));
    SdxExtractorFactory factory = new SdxExtractorFactory(new ExtractorStateStore(options), options,
        clusterManager, serviceManager);
    ApiCluster cluster = new ApiCluster();
    cluster.setName("cluster1");
    cluster.setFullVersion("7.1.7");
    cluster.setUuid(UUID);
    ApiService hdfs = new ApiService();
    hdfs.setName("hdfs");
    hdfs.setType("HDFS");
    HadoopConfiguration conf = new HadoopConfiguration();
    conf.setProperty("fs.defaultFS", "file:///");

    // No CM client is passed.
    List<Runnable> tasks = factory.getTasks(null, cluster, hdfs, conf);
    CdhExecutor executor =
        new CdhExecutorFactory(options).createExecutor("7.1.7", conf, null, null, 1);
    try {
      // get() makes each task finish before the next one starts.
      for (Runnable task : tasks) {
        executor.runTask(task).get();
      }
    } finally {
      executor.dispose();
    }

    // Every staged file, the other cluster's included, has left the staging directory.
    assertArrayEquals(new String[0], staging.list());
    Set<String> exported = Sets.newHashSet();
    for (File file : out.listFiles()) {
      exported.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
    assertEquals(Sets.newHashSet(ours), exported);
    // Exactly one file in the storage directory carries the other cluster's zip name.
    assertEquals(1, new File(options.getStorageDirectory()).list((dir, name) -> name.equals(other)).length);

    // A second store built from the same options, as after a restart.
    ExtractorStateStore restarted = new ExtractorStateStore(options);
    String serviceId = serviceManager.getOrCreateService(cluster, hdfs, null).getCdxId();
    assertNotNull(restarted.load(SdxExtractorState.class, serviceId));
    // The stage-file state is stored under an extra key, its own class name.
    assertNotNull(restarted.load(SdxStageFileExtractorState.class, serviceId,
        SdxStageFileExtractorState.class.getName()));
  }
}
