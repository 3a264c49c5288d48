/*
 * Runs one full metastore extraction unless a backoff wait is pending, then sets the next wait
 * from whether anything changed. The wait state and the hash state are loaded and saved
 * separately. The exporter and the metastore client are closed after every attempted extraction,
 * even a failed one.
 */
package com.wellerix.cdx.extractor.hive;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.primitives.Ints;

import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveExtractor extends AbstractHiveExtractor {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractHiveExtractor.class);

  public HiveExtractor(HiveExtractorContext hiveExtractorContext) {
    super(hiveExtractorContext);
  }

  @Override
  @VisibleForTesting
  void run(HiveMetaStoreClient metastore) {
    HiveExtractorWaitState waitState = loadState(HiveExtractorWaitState.class);
    if (waitState == null) {
      waitState = new HiveExtractorWaitState();
    }
    // shouldExtract also counts down the pending wait, so the decremented value must be saved
    // before returning.
    if (!waitState.shouldExtract()) {
      LOG.info("Skipping Hive extraction due to non-zero wait period.");
      saveState(waitState);
      return;
    }
    HiveExtractorState state = loadState(HiveExtractorState.class);

    if (state == null) {
      state = new HiveExtractorState();
    }
    // Stays false if extraction throws, which then leads to backoff and leaves the previous hash
    // state unsaved.
    boolean hasChanges = false;
    try {
      this.metastore = metastore;
      this.state = state;
      Instant extractionTime = Instant.now();
      extractDatabases(extractionTime);
      hasChanges = state.hasChanges();
      saveState(state);
    } catch (Exception ex) {
      LOG.error("Hive extractor Internal error. ", ex);
    } finally {
      context.getExporter().close(context.getOptions().getExporterShutdownSeconds(), TimeUnit.SECONDS);
      if (this.metastore != null) {
        this.metastore.close();
        this.metastore = null;
      }
    }
    if (hasChanges) {
      LOG.trace("Changes detected in metastore, resetting wait.");
      waitState.reset();
    } else {
      long max = TimeUnit.SECONDS.toMillis(context.getOptions().getExtractorHiveMaxWait());
      long period = TimeUnit.SECONDS.toMillis(context.getOptions().getExtractorPollPeriodSecs());
      // Gives the number of poll periods in the maximum wait, rounded up: a max of 3600 s and a
      // period of 600 s give 6, while a period longer than the maximum gives 0, which disables
      // waiting.
      long maxWait = period > max ? 0 : (long) Math.ceil((double) max / (double) period);
      waitState.backoff(Ints.checkedCast(maxWait));
      LOG.trace("No metastore changes detected, enabling wait.");
    }
    saveState(waitState);
  }

}
