/*
 * Base for factories that extract MapReduce data. It holds the state store, options and id
 * generator that subclasses use. It also makes sure one MRCounters object is shared by every
 * instance and published to the platform MBean server under MRExtractorMXBean.NAME. The
 * constructor that wins the compare-and-set creates and registers the counters, and later
 * constructions reuse them.
 */
package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.extractor.AbstractCmServiceExtractorFactory;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.util.MRIdGenerator;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMRExtractorFactory extends AbstractCmServiceExtractorFactory {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractMRExtractorFactory.class);
  // Counters shared by all factory instances, registered with JMX once
  private static final AtomicReference<MRCounters> COUNTERS = new AtomicReference<MRCounters>();

  protected final MRIdGenerator mrIdGenerator;
  protected final ExtractorStateStore stateStore;
  protected final CdhExtractorOptions options;

  protected AbstractMRExtractorFactory(ExtractorStateStore stateStore, CdhExtractorOptions options,
      MRIdGenerator mrIdGenerator) {
    // The null check skips building a spare MRCounters on most constructions once the shared
    // counters exist.
    if (COUNTERS.get() == null) {
      MRCounters counters = new MRCounters();
      // Possibility that multiple threads can try to do this but only one will succeed.
      if (COUNTERS.compareAndSet(null, counters)) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
          mbs.registerMBean(counters, new ObjectName(MRExtractorMXBean.NAME));
        } catch (Exception ex) {
          // A failed registration is only logged. The counters stay stored, so getCounters still
          // returns them, but they cannot be seen over JMX.
          LOG.error("Unable to register jmx beans...");
        }
      }
    }

    this.mrIdGenerator = mrIdGenerator;
    this.stateStore = stateStore;
    this.options = options;
  }

  protected MRCounters getCounters() {
    return COUNTERS.get();
  }

}
