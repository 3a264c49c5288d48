/*
 * Runs every task a Spark2ExtractorFactory builds for one cluster, in order and one at a time on a
 * single executor, then checks the tarballs copied to the local export folder. factory() builds
 * options from a MapConfiguration whose data directory is the temporary folder, so state the tasks
 * keep survives between polls and even between factories. poll() points the tasks at the HTTP
 * server started in setUp() and at the sample event log folder. entries() reads every gzip tarball
 * in the export folder and deletes it, so each call sees only what was exported since the previous
 * call.
 */
package com.wellerix.cdx.extractor.spark;

import static org.junit.Assert.assertEquals;

import com.wellerix.cdx.extractor.CdhExecutorFactory;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ClusterManager;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.ServiceManager;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.util.ClusterIdGenerator;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.stubs.spark.SparkHistoryStandIn;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.configuration.MapConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the Spark 2 factory's tasks (HDP form) as the scheduler does, against the stand-in history
 * server (stubs/data/spark/shs.json: two completed applications, one running) and the sample event
 * log folder stubs/data/spark/eventlogs, and reads the tarballs the exporter copied out.
 */
public class SparkPollerTest {
  /**
   * Each expected entry is the application id as a folder, then its event log file name; APP4's
   * log name ends in "_1" and APP5's has no suffix.
   */
  private static final String APP4 = "application_1704067200000_0004";
  private static final String APP5 = "application_1704067200000_0005";
  private static final Set<String> EVENT_LOGS = ImmutableSet.of(APP4 + "/" + APP4 + "_1", APP5 + "/" + APP5);

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer shs;
  private File out;
  /**
   * factory() reads this when it builds the options, so a test must change it before calling
   * factory().
   */
  private long maxFileSize = 20_000_000_000L; // the default

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the OS pick a free port; poll() reads the bound port back from the server's
    // address.
    shs = SparkHistoryStandIn.start(0, new File("stubs/data/spark/shs.json"));
    // The local telemetry export writes its tarballs here, and entries() reads them from here.
    out = tmp.newFolder("out");
  }

  @After
  public void tearDown() {
    shs.stop(0);
  }

  @Test
  public void exportsTheEventLogsOfEachCompletedApplicationOnce() throws Exception {
    // One factory serves both polls, so the second poll sees the state the first stored. entries()
    // deleted the first tarballs, so the empty set means the second poll exported nothing again.
    Spark2ExtractorFactory factory = factory(false);
    poll(factory);
    assertEquals(EVENT_LOGS, entries());
    poll(factory);
    assertEquals(Collections.emptySet(), entries());
  }

  @Test
  public void publishesTheSafariAnalysisOnlyOnceItSucceeded() throws Exception {
    // The three extra entries sit only under APP4's desAnalysis_ folder, so no analysis files are
    // expected for APP5.
    poll(factory(true));
    String analysis = "desAnalysis_" + APP4 + "/";
    assertEquals(Sets.union(EVENT_LOGS, ImmutableSet.of(analysis + "summary.json",
        analysis + ".DES_SUCCESS", analysis + "safariManifestFile")), entries());
  }

  @Test
  public void skipsASafariAnalysisOverTheSizeLimit() throws Exception {
    // Must be set before factory(true) reads it; the assertion below expects no entries at all,
    // not even the event logs.
    maxFileSize = 100;
    poll(factory(true));
    assertEquals(Collections.emptySet(), entries());
  }

  private Spark2ExtractorFactory factory(boolean safari) throws Exception {
    // A lookback of Integer.MAX_VALUE seconds keeps the sample applications, whose ids carry fixed
    // old timestamps, from being filtered out by age.
    CdhExtractorOptions options = new CdhExtractorOptions(new MapConfiguration(ImmutableMap.<String, Object>builder()
        .put("data.dir", tmp.getRoot().getPath()).put("client.type", "FILE").put("scm.server.url", "unused")
        .put("scm.server.user", "unused").put("scm.server.password", "unused")
        .put("telemetry.local.export.enabled", true).put("telemetry.local.export.path", out.getPath())
        .put("spark.max.lookback.period_in_secs", Integer.MAX_VALUE)
        .put("spark.allowed.max.hdfs.file.size", maxFileSize)
        .put("spark.safari.analysis.extraction.enabled", safari).build()));
    ClusterManager clusterManager = new ClusterManager(new ClusterIdGenerator(), options);
    return new Spark2ExtractorFactory(new ExtractorStateStore(options), options, clusterManager,
        new ServiceManager(clusterManager, Collections.emptyList()), null);
  }

  /** One poll of the service: the factory's tasks, in order, on one executor. */
  private void poll(Spark2ExtractorFactory factory) throws Exception {
    HadoopConfiguration conf = new HadoopConfiguration();
    // The address is built from the port the server really bound, which changes on every run.
    conf.setProperty("spark.yarn.historyServer.address", "127.0.0.1:" + shs.getAddress().getPort());
    // An absolute path, so the tasks read the sample logs no matter which directory the test runs
    // from.
    conf.setProperty("spark.eventLog.dir", new File("stubs/data/spark/eventlogs").getAbsolutePath());
    Cluster cluster = new Cluster();
    cluster.setName("hdp1");
    cluster.setCdxId("hdp1-uuid");
    cluster.setCmUuid("hdp1-uuid");
    cluster.setVersion("7.2.3");
    CdhExecutor executor = new CdhExecutorFactory(factory.options).createExecutor("7.2.3", conf, null, null, 1);
    try {
      for (Runnable task : factory.getServiceExtractionTasks(conf, cluster)) {
        // get() blocks until the task ends, so tasks never overlap; a task's exception comes back
        // as an ExecutionException and fails the test.
        executor.runTask(task).get();
      }
    } finally {
      // Runs in finally so the executor is released even when a task fails.
      executor.dispose();
    }
  }

  /** The files in the tarballs copied out, which are then removed. */
  private Set<String> entries() throws Exception {
    Set<String> names = Sets.newHashSet();
    for (File tarball : out.listFiles()) {
      try (TarArchiveInputStream in = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(tarball)))) {
        for (TarArchiveEntry e = in.getNextTarEntry(); e != null; e = in.getNextTarEntry()) {
          // Only regular files are counted, so folder entries do not show up in the expected sets.
          if (e.isFile()) {
            names.add(e.getName());
          }
        }
      }
      // Deleting after reading keeps the next call from counting these tarballs again; delete()'s
      // return value is ignored.
      tarball.delete();
    }
    return names;
  }
}
