/*
 * Runs one Hive extraction wrapped in timing and statistics. It marks the reporter's start, loads
 * and runs the extractor, then marks success or failure. In every case it publishes the reporter
 * into the shared counters under the service's name.
 */
package com.wellerix.cdx.extractor.hive;

import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Constructor;

public class HiveExtractorShim implements Runnable {
  private final HiveExtractorContext context;
  private final HiveCounters counters;
  private final HiveExtractorReporter reporter;

  public HiveExtractorShim(HiveExtractorContext hiveExtractorContext) {
    this.context = hiveExtractorContext;
    this.counters = hiveExtractorContext.getCounters();
    this.reporter = hiveExtractorContext.getReporter();
  }

  @Override
  public void run() {
    reporter.markStart();

    try {
      Runnable extractor = createExtractor();
      extractor.run();
      reporter.markEnd(true);
    } catch (Exception e) {
      reporter.markEnd(false);
      // After markEnd(false) the failure is rethrown wrapped, and the finally block still records
      // the failed run.
      throw new RuntimeException(e);
    } finally {
      counters.updateCounters(context.getService().getName(), reporter);
    }
  }

  @VisibleForTesting
  Runnable createExtractor() {
    // The class is resolved by name through the thread's context class loader at run time. It must
    // implement Runnable and have a public constructor taking a HiveExtractorContext; otherwise
    // the run fails with a RuntimeException.
    try {
      Class<? extends Runnable> hiveExtractorClass =
          (Class<? extends Runnable>) Thread.currentThread().getContextClassLoader()
          .loadClass("com.wellerix.cdx.extractor.hive.HiveUsedTableExtractor");
      Constructor<? extends Runnable> constructor = hiveExtractorClass.getConstructor(HiveExtractorContext.class);
      return constructor.newInstance(context);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
