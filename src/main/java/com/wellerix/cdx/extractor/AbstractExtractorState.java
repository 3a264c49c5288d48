package com.wellerix.cdx.extractor;

/**
 * The base class for all state used by the Extractors.
 */

public abstract class AbstractExtractorState {

  /**
   * Set by the task. updateStats copies it into the service's maxFinishTime.
   */
  private long lastFinishedTime;

  public long getLastFinishedTime() {
    return lastFinishedTime;
  }

  public void setLastFinishedTime(long lastFinishedTime) {
    this.lastFinishedTime = lastFinishedTime;
  }

}
