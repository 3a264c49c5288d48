/*
 * Runs the Oozie extractor for one context. It loads the extractor class by name through the
 * thread's context class loader and constructs it with the context. Around that run it marks the
 * reporter's start and end, and whether the run returns or throws it publishes the reporter's
 * figures into the shared counters under the service name.
 */
package com.wellerix.cdx.extractor.oozie;

import com.wellerix.cdx.extractor.AbstractExtractorState;
import com.wellerix.cdx.extractor.ServiceExtractionTask;
import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Constructor;

public class OozieExtractorShim implements ServiceExtractionTask {
  private final OozieExtractorContext context;
  private final OozieExtractorReporter reporter;
  private final OozieCounters counters;

  public OozieExtractorShim(OozieExtractorContext context) {
    this.context = context;
    this.counters = context.getCounters();
    this.reporter = context.getReporter();
  }

  @Override
  public AbstractExtractorState run() {
    this.reporter.markStart();
    try {
      ServiceExtractionTask extractor = createExtractor();
      AbstractExtractorState state = extractor.run();
      this.reporter.markEnd(true);
      return state;
    } catch (Exception e) {
      this.reporter.markEnd(false);
      throw new RuntimeException(e);
    } finally {
      // Update the counters, no matter the outcome
      counters.updateCounters(this.context.getService().getName(), this.reporter);
    }
  }

  @VisibleForTesting
  ServiceExtractionTask createExtractor() {
    try {
      // Looked up by name on every run, so the class must be visible to the context class loader
      // and have a public constructor taking OozieExtractorContext. Any reflection failure becomes
      // a RuntimeException.
      Class<? extends ServiceExtractionTask> oozieExtractorClass =
          (Class<? extends ServiceExtractionTask>) Thread.currentThread().getContextClassLoader().loadClass("com.wellerix.cdx.extractor.oozie.OozieExtractor");
      Constructor<? extends ServiceExtractionTask> constructor =
          oozieExtractorClass.getConstructor(OozieExtractorContext.class);
      return constructor.newInstance(context);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
