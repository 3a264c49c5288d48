/*
 * Holds the Hive poller's progress between runs: the scanner offset string, the set of exported
 * query ids, and the timestamp of the last export. HivePoller loads it from the state store and
 * saves it after each exported query.
 */
package com.wellerix.cdx.extractor.hive.tez;

import com.wellerix.cdx.extractor.AbstractExtractorState;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Persisted state of the Hive poller.
 */
public class HivePollerState extends AbstractExtractorState {
  /**
   * Parsed by QueryDataFileScanner.toQueryDataOffset when HiveLogFiles builds a query path; null
   * until something sets it.
   */
  private String lastOffset = null;
  /**
   * Rendered by toString as a java.util.Date, so it is read as epoch milliseconds; 0 prints the
   * epoch.
   */
  private long lastWriteTime = 0;


  /**
   * IDs of Hive queries that were already exported.
   */
  private Set<String> lastExportedApps = new HashSet<>();
  
  
  public String getLastOffset() {
    return lastOffset;
  }
  
  public void setLastOffset(String offset) {
    this.lastOffset = offset;
  }
  
  
  /**
   * Returns the live set rather than a copy, and HivePoller adds ids to it directly.
   */
  public Set<String> getLastExportedApps() {
    return lastExportedApps;
  }
  
  public void setLastExportedApps(Set<String> lastExportedApps) {
    this.lastExportedApps = lastExportedApps;
  }
  
  public long getLastWriteTime() {
    return lastWriteTime;
  }
  
  public void setLastWriteTime(long lastWriteTime) {
    this.lastWriteTime = lastWriteTime;
  }


  /**
   * Logs only the offset length and the set size, so the output stays short however large the
   * state grows.
   */
  @Override
  public String toString() {
    return "HivePollerState{" +
      "Offset length ='" + (lastOffset != null ? lastOffset.length() : 0) + '\'' +
      ", lastWriteTime=" + (new Date(lastWriteTime)) +
      ", lastExportedApps Size=" + (lastExportedApps != null ? lastExportedApps.size() : 0) +
      '}';
  }
}
