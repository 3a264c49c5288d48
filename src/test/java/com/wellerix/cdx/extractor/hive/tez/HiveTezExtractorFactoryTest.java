/*
 * Writes Tez application history and Hive query event files with Tez's and Hive's writers, via
 * TezHistoryGenerator, under a temporary proto base directory. The factory's Hadoop config points
 * at that directory on the local file system. Task 0 exports Tez applications as tarballs into
 * HiveTezPoller and task 1 exports Hive queries into HivePoller, both under the storage directory.
 * Each poll deletes the task's subdirectory first, so it reports only tarballs written by that
 * run. The tests check that each application and each completed query is exported exactly once,
 * both with a fresh task list per poll and with one task instance run twice.
 */
package com.wellerix.cdx.extractor.hive.tez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.cdx.extractor.BaseExtractorTest;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.stubs.tez.TezHistoryGenerator;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.hooks.proto.HiveHookEvents.HiveHookEventProto;
import org.apache.tez.dag.history.logging.proto.ProtoMessageReader;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the two tasks of the factory (Tez DAG history, Hive query events) on history files
 * written by Tez's and Hive's own writers, one poll after the other.
 */
public class HiveTezExtractorFactoryTest extends BaseExtractorTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Configuration history;
  private HadoopConfiguration config;
  private HiveTezExtractorFactory factory;
  private File storage;

  @Before
  public void setUp() throws IOException {
    String baseDir = folder.newFolder("protobase").getPath();
    // The generator and the factory config share baseDir, so the factory reads exactly the files
    // the generator writes.
    history = TezHistoryGenerator.conf(baseDir);
    storage = folder.newFolder("export");
    // options comes from BaseExtractorTest and is stubbed here to enable the export and to place
    // its output under storage.
    when(options.shouldExtractSigmaData()).thenReturn(true);
    when(options.getStorageDirectory()).thenReturn(storage.getPath());
    config = new HadoopConfiguration();
    config.setProperty("tez.history.logging.service.class",
        "org.apache.tez.dag.history.logging.proto.ProtoHistoryLoggingService");
    config.setProperty("tez.history.logging.proto-base-dir", baseDir);
    config.setProperty("fs.defaultFS", "file:///");
    factory = new HiveTezExtractorFactory(stateStore, options, clusterManager, serviceManager);
  }

  @Test
  public void testTezApplicationsExportedOnce() throws Exception {
    // app2, added with 2, later shows two dag_data files in its tarball, against one for app1.
    String app1 = TezHistoryGenerator.addApplication(history, 1);
    String app2 = TezHistoryGenerator.addApplication(history, 2);
    assertEquals(2, poll(0, "HiveTezPoller").size());
    // dirsOfFiles gives the sorted parent directory of every file entry, so each entry of the list
    // stands for one file in the tarball.
    assertEquals(List.of(app1 + "/app_data", app1 + "/dag_data", app1 + "/dag_meta"),
        dirsOfFiles(new File(storage, "HiveTezPoller/" + app1 + ".tar.gz")));
    assertEquals(List.of(app2 + "/app_data", app2 + "/dag_data", app2 + "/dag_data", app2 + "/dag_meta"),
        dirsOfFiles(new File(storage, "HiveTezPoller/" + app2 + ".tar.gz")));

    // tasks() builds new Runnables on each call, so an empty second poll shows that what was
    // exported is remembered outside the task objects.
    assertTrue(poll(0, "HiveTezPoller").isEmpty());
    String app3 = TezHistoryGenerator.addApplication(history, 1);
    assertEquals(List.of(app3 + ".tar.gz"), poll(0, "HiveTezPoller"));
  }

  @Test
  public void testTezTaskRunAgainSendsOnlyTheNewApplication() throws Exception {
    TezHistoryGenerator.addApplication(history, 1);
    // The same Runnable is run twice here, unlike the per-poll task lists above.
    Runnable tez = tasks().get(0);
    assertEquals(1, poll(tez, "HiveTezPoller").size());
    String app2 = TezHistoryGenerator.addApplication(history, 1);
    assertEquals(List.of(app2 + ".tar.gz"), poll(tez, "HiveTezPoller"));
  }

  @Test
  public void testHiveQueryExportedOnceCompleted() throws Exception {
    List<String> firstPoll = new ArrayList<>();
    // The callback runs a HivePoller poll while the query's event file is only partly written; the
    // second poll below sees the rest.
    String query = TezHistoryGenerator.addQuery(history, "select 1", id -> firstPoll.addAll(poll(1, "HivePoller")));
    // only QUERY_SUBMITTED was in the file at the first poll
    assertTrue(firstPoll.isEmpty());
    assertEquals(List.of(query + ".tar.gz"), poll(1, "HivePoller"));
    // each event once, although the file grew between the polls
    assertEquals(List.of("QUERY_SUBMITTED", "QUERY_COMPLETED"),
        queryEvents(new File(storage, "HivePoller/" + query + ".tar.gz")));
    // A third poll over the completed file exports nothing more.
    assertTrue(poll(1, "HivePoller").isEmpty());
  }

  /**
   * Runs one of the factory's tasks as a poll does and returns the tarballs it exported.
   */
  private List<String> poll(int task, String subDir) throws IOException {
    // Index 0 is the Tez task (HiveTezPoller) and index 1 the Hive task (HivePoller), going by the
    // subdirectories used with them.
    return poll(tasks().get(task), subDir);
  }

  private List<Runnable> tasks() {
    ApiCluster apiCluster = new ApiCluster();
    apiCluster.setName("cluster2");
    apiCluster.setFullVersion("7.1.7");
    // Each call registers or fetches "cluster2" through the shared clusterManager and asks the
    // factory for a new list of tasks.
    return factory.getServiceExtractionTasks(config, clusterManager.getOrCreateCluster(apiCluster));
  }

  private List<String> poll(Runnable task, String subDir) {
    File dir = new File(storage, subDir);
    // The subdirectory is emptied and recreated before the run, so the listing below holds only
    // this run's tarballs.
    FileUtils.deleteQuietly(dir);
    dir.mkdirs();
    task.run();
    List<String> tarballs = new ArrayList<>();
    // Not recursive, and only names ending in .gz are taken.
    for (File f : FileUtils.listFiles(dir, new String[] {"gz"}, false)) {
      tarballs.add(f.getName());
    }
    return tarballs;
  }

  private static List<String> dirsOfFiles(File tarball) throws IOException {
    List<String> dirs = new ArrayList<>();
    try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(tarball)))) {
      for (TarArchiveEntry e = tar.getNextTarEntry(); e != null; e = tar.getNextTarEntry()) {
        if (e.isFile()) {
          // Keeps the entry's path up to its last '/', e.g. "app/dag_data/x" becomes
          // "app/dag_data"; sorting makes the comparison independent of tar order.
          dirs.add(e.getName().substring(0, e.getName().lastIndexOf('/')));
        }
      }
    }
    Collections.sort(dirs);
    return dirs;
  }

  private List<String> queryEvents(File tarball) throws IOException {
    File events = folder.newFile();
    try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(tarball)))) {
      for (TarArchiveEntry e = tar.getNextTarEntry(); e != null; e = tar.getNextTarEntry()) {
        // copyToFile copies only the bytes of the current tar entry into events.
        if (e.getName().contains("/query_data/hive_")) {
          FileUtils.copyToFile(tar, events);
        }
      }
    }
    List<String> types = new ArrayList<>();
    try (ProtoMessageReader<HiveHookEventProto> reader =
        new ProtoMessageReader<>(history, new Path(events.getPath()), HiveHookEventProto.PARSER)) {
      while (true) {
        types.add(reader.readEvent().getEventType());
      }
    } catch (EOFException end) {
      // Tez's reader ends a file with this
    }
    return types;
  }
}
