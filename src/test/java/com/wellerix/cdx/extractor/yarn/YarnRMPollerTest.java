/*
 * Tests YarnRMPoller, YarnRMPollerParallel, the YARN factory and a URL helper against a local
 * ResourceManager HTTP server loaded from yarn.json. context() builds each poller's context with a
 * mocked application exporter, a log folder pattern and a HadoopConfiguration naming the server's
 * web address. Pollers built on the same context share state through stateStore, so a second run
 * must send nothing new. assertSentOnce() checks that three tarballs were sent and opens the one
 * for APP. The factory and URL tests stub the mocked client's roles and hosts through role().
 */
package com.wellerix.cdx.extractor.yarn;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.BaseExtractorTest;
import com.wellerix.cdx.extractor.model.DefaultStreams;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.stubs.yarn.YarnStandIn;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * Polls the ResourceManager stand-in (stubs/data/yarn.json) with log upload on: each of the three
 * applications goes out once per service as a tarball of its report and aggregated logs.
 */
public class YarnRMPollerTest extends BaseExtractorTest {
  /**
   * The one application whose tarball contents are checked.
   */
  private static final String APP = "application_1704067200000_0002";
  private HttpServer rm;
  private String rmAddress;

  @Before
  public void setUp() throws Exception {
    rm = YarnStandIn.startResourceManager(0, new File("stubs/data/yarn.json"));
    rmAddress = "127.0.0.1:" + rm.getAddress().getPort();
    String dataDir = options.getDataDir();
    when(options.getStorageDirectory()).thenReturn(dataDir);
    when(options.getYarnAppExtractorsThreadCount()).thenReturn(2);
  }

  @After
  public void tearDown() {
    rm.stop(0);
  }

  /** CM mode: the context names the RM; two services keep apart their states. */
  @Test
  public void yarnRMPoller() throws Exception {
    // A second service with its own cdx id, so its poll state is stored under a different key.
    Service other = createTestService(ServiceType.YARN);
    other.setCdxId("other");
    CdxExporter<File> apps = exporter();
    CdxExporter<File> otherApps = exporter();
    YarnRMExtractorContext context = context(createTestService(ServiceType.YARN), "http://" + rmAddress, apps);
    YarnRMPoller poller = new YarnRMPoller(context);
    YarnRMPoller otherPoller = new YarnRMPoller(context(other, "http://" + rmAddress, otherApps));

    // Order matters: the first service polls, then the other service polls, then the first service
    // polls again and must find nothing new.
    poller.run();
    otherPoller.run();
    new YarnRMPoller(context).run();

    // The other service still sends all three applications even though the first already had, so
    // state is kept per service.
    verify(otherApps, times(3)).send(org.mockito.Matchers.any(File.class));
    assertSentOnce(apps);
  }

  /** HDP mode: the poller finds the active RM from yarn-site itself. */
  @Test
  public void yarnRMPollerParallel() throws Exception {
    // With HDP on and a null URL in the context, the RM address can only come from the
    // HadoopConfiguration built in context().
    when(hdpExtractorOptions.isHdpEnabled()).thenReturn(true);
    CdxExporter<File> apps = exporter();
    YarnRMExtractorContext context = context(createTestService(ServiceType.YARN), null, apps);

    new YarnRMPollerParallel(context).run();
    new YarnRMPollerParallel(context).run();

    assertSentOnce(apps);
  }

  /** A parallel poll that sends all its new applications moves the stored time to the latest. */
  @Test
  public void yarnRMPollerParallelMovesTheFinishTime() throws Exception {
    when(hdpExtractorOptions.isHdpEnabled()).thenReturn(true);
    YarnRMPollerState state =
        new YarnRMPollerParallel(context(createTestService(ServiceType.YARN), null, exporter())).run();
    // The expected time is the latest finish time among the three applications in yarn.json, in
    // milliseconds.
    assertEquals(1704078033000L, state.getLastFinishedTimeForApps());
  }

  /** CM mode: with no resource manager running any more when the tasks are built, none are. */
  @Test
  public void noTasksWithoutARunningResourceManager() throws Exception {
    ApiService yarn = new ApiService();
    yarn.setName("yarn");
    yarn.setType("YARN");
    ApiRole jhs = role("host1");
    // Only a history server role (port 19888) is stubbed; any resource manager lookup gets the
    // mock's default answer.
    when(client.getRolesByType(yarn, YarnExtractorUtils.HISTORY_SERVER, true))
        .thenReturn(ImmutableList.of(jhs));
    when(client.getRoleConfig(jhs, YarnExtractorUtils.HISTORY_SERVER_PORT_CONFIG_NAME)).thenReturn("19888");
    YarnExtractorFactory factory = new YarnExtractorFactory(stateStore, options, mrIdGenerator, null,
        clusterManager, serviceManager);
    // The factory returns an empty task list rather than failing.
    assertEquals(ImmutableList.of(),
        factory.getServiceExtractionTasks(client, new ApiCluster(), yarn, null));
  }

  /** The node manager's web UI address takes its web server port, not its RPC address. */
  @Test
  public void nodeManagerWebUiUrl() {
    ApiRole nm = role("host2");
    // The host name comes from role(), which maps "host2" to "host2.example"; the port is the web
    // server port 8042.
    when(client.getRoleConfig(nm, "nodemanager_webserver_port")).thenReturn("8042");
    // The result is host:port with no scheme.
    assertEquals("host2.example:8042", YarnExtractorUtils.formYarnWebUIServerUrl(client, nm, false));
  }

  /** A role on a host that the cluster manager knows by that id. */
  private ApiRole role(String hostId) {
    ApiRole role = new ApiRole();
    role.setHostRef(new ApiHostRef());
    role.getHostRef().setHostId(hostId);
    ApiHost host = new ApiHost();
    host.setHostname(hostId + ".example");
    // getHostById is stubbed so that code resolving the role's host id finds a host named hostId +
    // ".example".
    when(client.getHostById(hostId)).thenReturn(host);
    return role;
  }

  private void assertSentOnce(CdxExporter<File> apps) throws IOException {
    ArgumentCaptor<File> sent = ArgumentCaptor.forClass(File.class);
    verify(apps, times(3)).send(sent.capture());
    File tarball = sent.getAllValues().stream().filter(f -> f.getName().startsWith(APP)).findFirst().get();
    // The tarball holds a folder named after the application with its report file and one
    // aggregated log file.
    assertEquals(ImmutableSet.of(APP + "/YARN-APP-REPORT-" + APP, APP + "/localhost_18041"), tarEntries(tarball));
  }

  @SuppressWarnings("unchecked")
  private static CdxExporter<File> exporter() {
    // A Mockito mock whose send() does nothing; getStreamName() returns the applications stream.
    CdxExporter<File> exporter = mock(CdxExporter.class);
    when(exporter.getStreamName()).thenReturn(DefaultStreams.YARN_APPS);
    return exporter;
  }

  private YarnRMExtractorContext context(Service service, String rmUrl, CdxExporter<File> apps) {
    // The log folder is a format pattern with one %s slot under the sample logs folder; 3650L * 24
    // * 3600 * 1000 is about ten years in ms, computed in long.
    return new YarnRMExtractorContext(false, service, stateStore, options, false, null, rmUrl,
        120_000L, 3650L * 24 * 3600 * 1000, apps,
        new File("stubs/data/yarn/logs").getAbsolutePath() + "/%s/logs",
        new HadoopConfiguration(ImmutableMap.of("yarn.resourcemanager.webapp.address", rmAddress)),
        true, 1);
  }

  /** The names of the files in a .tar.gz. */
  static Set<String> tarEntries(File tarball) throws IOException {
    // ImmutableSet.Builder drops duplicate names, so an entry repeated in the tar counts once.
    ImmutableSet.Builder<String> names = ImmutableSet.builder();
    try (TarArchiveInputStream tar =
        new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(tarball)))) {
      for (TarArchiveEntry e = tar.getNextTarEntry(); e != null; e = tar.getNextTarEntry()) {
        // Only folder entries are skipped, so links and other non-folder entries would count as
        // files here.
        if (!e.isDirectory()) {
          names.add(e.getName());
        }
      }
    }
    return names.build();
  }
}
