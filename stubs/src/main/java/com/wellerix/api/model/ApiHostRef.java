// Stands in for the maker's cluster-manager API model: reference to a host by id (JSON bean).
package com.wellerix.api.model;

public class ApiHostRef {

  private String hostId;

  public String getHostId() {
    return hostId;
  }

  public void setHostId(String hostId) {
    this.hostId = hostId;
  }
}
