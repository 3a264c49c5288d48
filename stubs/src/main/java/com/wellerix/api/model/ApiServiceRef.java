// Stands in for the maker's cluster-manager API model: reference to a service of a cluster (JSON bean).
package com.wellerix.api.model;

public class ApiServiceRef {

  private String clusterName;
  private String serviceName;

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }
}
