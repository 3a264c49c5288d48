/*
 * Persisted progress of the Tez poller: the scanner offset string, which stays null until one is
 * set, and the write time of the last processed manifest entry in epoch milliseconds.
 */
package com.wellerix.cdx.extractor.hive.tez;

import com.wellerix.cdx.extractor.AbstractExtractorState;

public class HiveTezPollerState extends AbstractExtractorState {
  private String lastDagOffset = null;
  /**
   * The default 0 maps to 1970, so a fresh state always falls on or before the lookback date.
   */
  private long lastWriteTime = 0;

  public String getLastDagOffset() {
    return lastDagOffset;
  }

  public void setLastDagOffset(String lastDagOffset) {
    this.lastDagOffset = lastDagOffset;
  }

  public long getLastWriteTime() {
    return lastWriteTime;
  }

  public void setLastWriteTime(long lastWriteTime) {
    this.lastWriteTime = lastWriteTime;
  }

}
