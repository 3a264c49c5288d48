/*
 * Shared base for push extractors that holds the context, the exporter that sends items and a
 * table writer, and tracks two timestamps that subclasses advance through updateTimes after each
 * batch. isReadyForShutdown reads those timestamps and, when ready, rolls the writer over and
 * flushes the exporter.
 */
package com.wellerix.cdx.extractor.pushextractor;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.util.TableWriter;

import org.joda.time.Instant;

/**
 * Base class providing functionality to push an object.
 */
public abstract class AbstractPushExtractor<T, A> implements PushExtractor<T> {

  protected final PushExtractorContext context;
  protected final CdxExporter<A> cdxExporter;
  protected final TableWriter tableWriter;

  protected long lastExtractionTime;
  protected long maxFinishTime;

  public AbstractPushExtractor(PushExtractorContext context,
    CdxExporter<A> exporter,  TableWriter tableWriter) {
    this.context = context;
    this.cdxExporter = exporter;
    this.tableWriter = tableWriter;
    // Starts the wait clock at construction, so an extractor that never receives data still
    // becomes ready once the shutdown wait time has passed.
    updateTimes(0, Instant.now().getMillis());
  }

  /**
   * Both values only move forward, so an older timestamp from a late batch is ignored.
   */
  protected synchronized void updateTimes(long newEndTimeStamp, long newExtractionTime) {
    if (newEndTimeStamp > maxFinishTime) {
      this.maxFinishTime = newEndTimeStamp;
    }
    if (newExtractionTime > lastExtractionTime) {
      this.lastExtractionTime = newExtractionTime;
    }
  }

  @Override
  public boolean isReadyForShutdown(long lastActivityTime) {
    // Ready when data newer than lastActivityTime was sent, or when no extraction happened within
    // the wait; e.g. last extraction at 1000 with a wait of 500 is ready after 1500.
    boolean isReady = maxFinishTime > lastActivityTime ||
      Instant.now().isAfter(lastExtractionTime + context.getShutdownWaitTime());
    if (isReady) {
      tableWriter.rollover();
      cdxExporter.flush();
    }
    return isReady;
  }

  public long getLastExtractionTime() {
    return lastExtractionTime;
  }

  public long getMaxFinishTime() {
    return maxFinishTime;
  }


}
