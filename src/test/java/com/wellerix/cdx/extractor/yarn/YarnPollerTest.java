/*
 * Tests YarnPoller and YarnPollerParallel against a local JobHistory HTTP server loaded from
 * yarn.json. The extractor options are mocked in setUp() with a page size, retry count and thread
 * count, and tests override them where needed. pollTwice() builds one context with mocked
 * exporters and runs two fresh pollers on it, so the second run relies on state kept in the shared
 * stateStore. It then captures what reached the exporters and checks the job ids, one job's conf
 * and one job's tarball contents. The failure test makes the job exporter throw on every send.
 */
package com.wellerix.cdx.extractor.yarn;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.BaseExtractorTest;
import com.wellerix.cdx.extractor.model.DefaultStreams;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.model.YarnJob;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.stubs.yarn.YarnStandIn;
import com.google.common.collect.ImmutableSet;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * Polls the JobHistory stand-in (stubs/data/yarn.json) twice: the three jobs go out once, each with
 * its conf and a tarball of its conf.xml and .jhist file.
 */
public class YarnPollerTest extends BaseExtractorTest {
  private HttpServer jhs;

  @Before
  public void setUp() throws Exception {
    // Port 0 picks a free port; context() builds the server URL from the port actually bound.
    jhs = YarnStandIn.startJobHistory(0, new File("stubs/data/yarn.json"));
    String dataDir = options.getDataDir();
    // Storage goes into the test's data directory, so state and tarballs stay inside it.
    when(options.getStorageDirectory()).thenReturn(dataDir);
    when(options.getExtractorYarnPageSize()).thenReturn(100);
    when(options.getExtractorYarnMaxRetryCount()).thenReturn(-1);
    when(options.getYarnJobExtractorsThreadCount()).thenReturn(2);
  }

  @After
  public void tearDown() {
    jhs.stop(0);
  }

  @Test
  public void yarnPoller() throws Exception {
    // With three jobs, a page size of 2 makes the poller read a full page of two and then a page
    // of one.
    when(options.getExtractorYarnPageSize()).thenReturn(2);
    pollTwice(YarnPoller::new);
  }

  @Test
  public void yarnPollerParallel() throws Exception {
    // Keeps the page size of 100 from setUp(), so all three jobs arrive on one page.
    pollTwice(YarnPollerParallel::new);
  }

  /** A job failing on a full page ends the poll at once; the next poll tries it again. */
  @Test
  public void yarnPollerStopsAtAFailedJob() throws Exception {
    when(options.getExtractorYarnPageSize()).thenReturn(2);
    CdxExporter<YarnJob> jobs = exporter(DefaultStreams.YARN_JOBS);
    // Every send of a job now fails.
    doThrow(new IllegalStateException("disk full")).when(jobs).send(any(YarnJob.class));
    YarnPollerState state = new YarnPoller(context(jobs, exporter(DefaultStreams.YARN_JHIST))).run();
    // Only one send happens: the first job's failure ends this poll before the second job on the
    // full page is tried.
    verify(jobs, times(1)).send(any(YarnJob.class));
    // The state names the job that failed, the first one in the data.
    assertEquals("job_1704067200000_0001", state.getErrorId());
  }

  private void pollTwice(Function<YarnExtractorContext, YarnPoller> poller) throws Exception {
    CdxExporter<YarnJob> jobs = exporter(DefaultStreams.YARN_JOBS);
    CdxExporter<File> jhists = exporter(DefaultStreams.YARN_JHIST);
    YarnExtractorContext context = context(jobs, jhists);

    // Two separate poller instances share one context and so one state store; the second has to
    // find nothing new.
    poller.apply(context).run();
    poller.apply(context).run();
    // an idle poll keeps the time of the last job
    assertEquals(1704078031000L, stateStore.load(YarnPollerState.class,
        context.getService().getCdxId()).getLastFinishedTimeForJobs());

    ArgumentCaptor<YarnJob> sent = ArgumentCaptor.forClass(YarnJob.class);
    // Three sends over two polls: each job goes out exactly once.
    verify(jobs, times(3)).send(sent.capture());
    List<YarnJob> sentJobs = sent.getAllValues();
    assertEquals(ImmutableSet.of("job_1704067200000_0001", "job_1704067200000_0002", "job_1704067200000_0003"),
        sentJobs.stream().map(YarnJob::getId).collect(Collectors.toSet()));
    YarnJob wordCount = sentJobs.stream().filter(j -> j.getName().equals("word count")).findFirst().get();
    // The word count job's conf holds its mapper class, which shows the conf was fetched and
    // attached to the job.
    assertEquals("org.apache.hadoop.examples.WordCount$TokenizerMapper",
        wordCount.getJobConf().get("mapreduce.job.map.class"));
    ArgumentCaptor<File> tarballs = ArgumentCaptor.forClass(File.class);
    verify(jhists, times(3)).send(tarballs.capture());
    // Tarballs are told apart by name, which starts with the job id.
    File tarball = tarballs.getAllValues().stream()
        .filter(f -> f.getName().startsWith("job_1704067200000_0001")).findFirst().get();
    // The tarball holds a folder named after the job with its conf.xml and its .jhist file;
    // tarEntries() skips folder entries.
    assertEquals(ImmutableSet.of("job_1704067200000_0001/job_1704067200000_0001_conf.xml",
        "job_1704067200000_0001/job_1704067200000_0001-1704070800000-alice-word+count-1704070861000-2-2-1-1"
            + "-SUCCEEDED-root.default-1704070801000.jhist"),
        YarnRMPollerTest.tarEntries(tarball));
  }

  @SuppressWarnings("unchecked")
  private static <T> CdxExporter<T> exporter(String stream) {
    // A Mockito mock: send() does nothing unless a test stubs it, and only getStreamName() is
    // given a value.
    CdxExporter<T> exporter = mock(CdxExporter.class);
    when(exporter.getStreamName()).thenReturn(stream);
    return exporter;
  }

  private YarnExtractorContext context(CdxExporter<YarnJob> jobs, CdxExporter<File> jhists) {
    // 3650L * 24 * 3600 * 1000 is 315,360,000,000 ms, about ten years, computed in long so the
    // product does not overflow an int.
    return new YarnExtractorContext(false, createTestService(ServiceType.YARN),
        stateStore, new MRCounters(), mrIdGenerator, options, false, null,
        "http://127.0.0.1:" + jhs.getAddress().getPort(), 120_000L, 3650L * 24 * 3600 * 1000,
        jobs, jhists, new HadoopConfiguration());
  }
}
