/*
 * Counts down skipped polls and doubles the skip length on each idle run.
 */
package com.wellerix.cdx.extractor.hive;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HiveExtractorWaitState {

  @JsonProperty
  private int currentWait;

  @JsonProperty
  private int waitCount;

  public boolean shouldExtract() {
    if (waitCount > 0) {
      waitCount--;
      return false;
    }
    return true;
  }

  public void backoff(int maxWait) {
    // Produces the sequence 1, 2, 4, 8 and so on, capped at maxWait; a maxWait of 0 keeps it at 0.
    currentWait = Math.min(maxWait, (currentWait > 0) ? currentWait * 2 : 1);
    waitCount = currentWait;
  }

  public void reset() {
    currentWait = 0;
    waitCount = 0;
  }
}
