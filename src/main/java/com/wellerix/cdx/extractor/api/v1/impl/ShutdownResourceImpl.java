package com.wellerix.cdx.extractor.api.v1.impl;

import com.wellerix.cdx.extractor.ExtractorScheduler;
import com.wellerix.cdx.extractor.api.v1.ShutdownResource;
import com.wellerix.cdx.extractor.pushextractor.PushExtractorManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Answers the shutdown check: shutdown is ready only when the extractor scheduler and the push
 * extractor manager both say so for the same last-activity time.
 */
@Component("shutdownResource")
public class ShutdownResourceImpl implements ShutdownResource {

  private final PushExtractorManager pushExtractorManager;
  private final ExtractorScheduler extractorScheduler;

  @Autowired
  public ShutdownResourceImpl(PushExtractorManager pushExtractorManager,
      ExtractorScheduler extractorScheduler) {
    this.pushExtractorManager = pushExtractorManager;
    this.extractorScheduler = extractorScheduler;
  }

  @Override
  public boolean isReadyForShutdown(long lastActivityTime) {
    // && short-circuits, so the push extractor manager is asked only when the scheduler reports
    // ready; the result is true only when both agree.
    return extractorScheduler.isReadyForShutdown(lastActivityTime) &&
        pushExtractorManager.isReadyForShutdown(lastActivityTime);
  }
}
