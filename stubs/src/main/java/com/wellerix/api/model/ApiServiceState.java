// Stands in for the maker's cluster-manager API model: run state of a service.
package com.wellerix.api.model;

public enum ApiServiceState {
  STARTING,
  STARTED,
  STOPPING,
  STOPPED,
  UNKNOWN
}
