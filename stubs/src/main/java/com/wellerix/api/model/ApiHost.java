// Stands in for the maker's cluster-manager API model: a host of the managed clusters (JSON bean).
package com.wellerix.api.model;

public class ApiHost {

  private String hostId;
  private String hostname;
  private String ipAddress;

  public String getHostId() {
    return hostId;
  }

  public void setHostId(String hostId) {
    this.hostId = hostId;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }
}
