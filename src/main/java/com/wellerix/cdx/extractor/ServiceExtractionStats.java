/*
 * Mutable per-service record of extraction timing, filled after each wrapped task run in
 * AbstractCmServiceExtractorFactory and read by its shutdown check, which compares maxFinishTime
 * and lastExtractionStart against a given activity time.
 */
package com.wellerix.cdx.extractor;

public class ServiceExtractionStats {

  private long maxFinishTime;
  private long lastExtractionStart;
  private long numExtractions;
  /**
   * Running mean in milliseconds, recomputed from numExtractions; e.g. average 100 over 2 runs
   * plus a 160 run gives (2*100+160)/3 = 120.
   */
  private float averageDuration;
  private long lastExtractionDuration;

  public long getMaxFinishTime() {
    return maxFinishTime;
  }

  public void setMaxFinishTime(long maxFinishTime) {
    this.maxFinishTime = maxFinishTime;
  }

  public long getLastExtractionStart() {
    return lastExtractionStart;
  }

  public void setLastExtractionStart(long lastExtractionStart) {
    this.lastExtractionStart = lastExtractionStart;
  }

  public long getNumExtractions() {
    return numExtractions;
  }

  public void setNumExtractions(long numExtractions) {
    this.numExtractions = numExtractions;
  }

  public float getAverageDuration() {
    return averageDuration;
  }

  public void setAverageDuration(float averageDuration) {
    this.averageDuration = averageDuration;
  }

  public long getLastExtractionDuration() {
    return lastExtractionDuration;
  }

  public void setLastExtractionDuration(long lastExtractionDuration) {
    this.lastExtractionDuration = lastExtractionDuration;
  }

}
