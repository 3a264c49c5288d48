// Stands in for the maker's cluster-manager API model: reference to a cluster by name (JSON bean).
package com.wellerix.api.model;

public class ApiClusterRef {

  private String clusterName;

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }
}
