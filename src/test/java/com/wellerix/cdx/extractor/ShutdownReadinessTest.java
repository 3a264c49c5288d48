/*
 * Checks that work in flight holds off shutdown readiness. A pull factory is not ready while a
 * wrapped task that started before the given activity time is still running, and is ready once
 * that task ends. A push extractor is not ready when data arrives after its configured wait since
 * construction. Two latches pin the task's state at the moment of each check.
 */
package com.wellerix.cdx.extractor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.pushextractor.ImpalaProfilesPushExtractor;
import com.wellerix.cdx.extractor.pushextractor.PushExtractorContext;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * What GET /v1/shutdown asks of the pull extractor factories and the push extractors.
 */
public class ShutdownReadinessTest {

  @Test
  public void testRunningTaskBlocksShutdown() throws Exception {
    // Compatible with every service and yields no tasks of its own, so the only work tracked is
    // the task wrapped below.
    AbstractCmServiceExtractorFactory factory = new AbstractCmServiceExtractorFactory() {
      @Override
      public boolean isCompatible(CmApiClient cm, ApiCluster cluster, ApiService service) {
        return true;
      }

      @Override
      protected List<Runnable> getServiceExtractionTasks(CmApiClient cmApiClient,
          ApiCluster apiCluster, ApiService apiService, HadoopConfiguration config) {
        return ImmutableList.of();
      }
    };
    // Registers stats under "svc", the same key the task below is wrapped with.
    factory.createStatsIfAbsent("svc");
    // started lets the test wait until the body is running; release keeps it running until the
    // first readiness check has been made.
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    Thread task = new Thread(factory.wrapExtractionTask("svc", () -> {
      started.countDown();
      Uninterruptibles.awaitUninterruptibly(release);
      return new AbstractExtractorState() { };
    }));
    task.start();
    started.await();
    // One second ahead of now, so the task, already started at this point, began before this
    // activity time.
    long lastActivityTime = System.currentTimeMillis() + 1000;

    // Started before lastActivityTime and still running.
    assertFalse(factory.isReadyForShutdown(lastActivityTime));
    // Let the task return, then join so it has fully finished before the second check.
    release.countDown();
    task.join();
    assertTrue(factory.isReadyForShutdown(lastActivityTime));
  }

  @Test
  public void testImpalaProfilesRestartShutdownWait() throws Exception {
    CdhExtractorOptions options = mock(CdhExtractorOptions.class);
    // A 200 ms wait; the 300 ms sleep below outlasts it.
    when(options.getPushExtractorShutdownWaitTime()).thenReturn(200L);
    CdxExporter<String> exporter = mock(CdxExporter.class);
    when(exporter.getStreamName()).thenReturn("impala-query-profile");
    ImpalaProfilesPushExtractor extractor = new ImpalaProfilesPushExtractor(
        new PushExtractorContext(options, null, new Service()), exporter);
    Thread.sleep(300);

    // Pushed after the wait since construction, so the wait starts again.
    extractor.extract(ImmutableList.of("profile-1"));
    // With 0 as the activity time the extractor is still not ready, because the push restarted the
    // 200 ms wait and that wait has not run out yet.
    assertFalse(extractor.isReadyForShutdown(0));
  }
}
