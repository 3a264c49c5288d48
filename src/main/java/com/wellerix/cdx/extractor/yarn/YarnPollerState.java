/*
 * Mutable state carried between polls: the finished-time watermark, the ids of jobs already
 * handled at it, and the id and attempt count of the failing job being retried.
 */
package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.extractor.AbstractExtractorState;

import java.util.Set;

public class YarnPollerState extends AbstractExtractorState {
  private Set<String> lastFinishedIds;
  private long lastFinishedTimeForJobs;
  private Set<String> lastFinishedJobIds;
  private String errorId;
  private int errorCount;

  public Set<String> getLastFinishedJobIds() {
    return lastFinishedJobIds;
  }

  public void setLastFinishedJobIds(Set<String> lastFinishedJobIds) {
    this.lastFinishedJobIds = lastFinishedJobIds;
  }

  public long getLastFinishedTimeForJobs() {
    return lastFinishedTimeForJobs;
  }

  public void setLastFinishedTimeForJobs(long lastFinishedTimeForJobs) {
    this.lastFinishedTimeForJobs = lastFinishedTimeForJobs;
  }

  public Set<String> getLastFinishedIds() {
    return lastFinishedIds;
  }

  public void setLastFinishedIds(Set<String> lastFinishedIds) {
    this.lastFinishedIds = lastFinishedIds;
  }

  public String getErrorId() {
    return errorId;
  }

  public void setErrorId(String errorId) {
    this.errorId = errorId;
  }

  public int getErrorCount() {
    return errorCount;
  }

  public void setErrorCount(int errorCount) {
    this.errorCount = errorCount;
  }

  /**
   * Returns the count after the increment, so a first call from 0 yields 1.
   */
  public int incrementErrorCount() {
    return ++errorCount;
  }
}
