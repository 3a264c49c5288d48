package com.wellerix.cdx.extractor.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Maps the resource manager's cluster info response, {"clusterInfo": {..., "haState": ...}}.
 */
class YarnClusterInfo {
  public ClusterInfo clusterInfo;

  @JsonIgnoreProperties(ignoreUnknown = true)
  static class ClusterInfo {
    public String haState;

    public String getHaState() {
      return haState;
    }
  }
}
