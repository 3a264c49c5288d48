/*
 * Records the timing, entity counts and outcome of a single Hive extraction run. The shim marks
 * the start and end, and the increment methods feed the counts.
 */
package com.wellerix.cdx.extractor.hive;

public class HiveExtractorReporter {
  private long startTime;
  private long endTime;
  private long duration;

  private int numDatabases;
  private int numTables;
  private int numViews;
  private boolean success;

  /**
   * Duration reads -1 from start until markEnd. For example, a start of 1000 and an end of 4500
   * give a duration of 3500.
   */
  public void markStart() {
    this.startTime = System.currentTimeMillis();
    this.duration = -1;
  }

  public void markEnd(boolean success) {
    this.endTime = System.currentTimeMillis();
    this.duration = this.endTime - this.startTime;
    this.success = success;
  }

  public long getDuration() {
    return duration;
  }

  public long getStartTime() {
    return this.startTime;
  }

  public int getNumDatabases() {
    return numDatabases;
  }

  public int getNumTables() {
    return numTables;
  }

  public int getNumViews() {
    return numViews;
  }

  public void incrementNumDatabases() {
    numDatabases++;
  }

  public void incrementNumTables() {
    numTables++;
  }

  public void incrementNumViews() {
    numViews++;
  }

  public boolean getSuccess() { return success; }
}
