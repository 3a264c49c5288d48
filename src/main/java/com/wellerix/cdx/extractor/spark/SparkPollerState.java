package com.wellerix.cdx.extractor.spark;

import com.wellerix.cdx.extractor.AbstractExtractorState;

import java.util.HashSet;
import java.util.Set;

/**
 * State of the {@link SparkPoller}: lastFinishedTime is the latest end time of an exported
 * application, and lastExportedApps holds the ids already handled that the history server still
 * lists, so they are not exported twice.
 */
public class SparkPollerState extends AbstractExtractorState {

  private Set<String> lastExportedApps = new HashSet<>();

  public Set<String> getLastExportedApps() {
    return lastExportedApps;
  }

  public void setLastExportedApps(Set<String> lastExportedApps) {
    this.lastExportedApps = lastExportedApps;
  }
}
