// Stands in for the maker's cluster-manager API model: a role (daemon) of a service on a host (JSON bean).
package com.wellerix.api.model;

public class ApiRole {

  /** High-availability state of a role. */
  public enum HaStatus {
    ACTIVE,
    STANDBY,
    UNKNOWN
  }

  private String name;
  private String type;
  private String roleState;
  private HaStatus haStatus;
  private ApiHostRef hostRef;
  private ApiServiceRef serviceRef;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getRoleState() {
    return roleState;
  }

  public void setRoleState(String roleState) {
    this.roleState = roleState;
  }

  public HaStatus getHaStatus() {
    return haStatus;
  }

  public void setHaStatus(HaStatus haStatus) {
    this.haStatus = haStatus;
  }

  public ApiHostRef getHostRef() {
    return hostRef;
  }

  public void setHostRef(ApiHostRef hostRef) {
    this.hostRef = hostRef;
  }

  public ApiServiceRef getServiceRef() {
    return serviceRef;
  }

  public void setServiceRef(ApiServiceRef serviceRef) {
    this.serviceRef = serviceRef;
  }
}
