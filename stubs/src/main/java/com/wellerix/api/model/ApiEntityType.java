// Stands in for the maker's cluster-manager API model: kinds of entity that can own a maintenance mode.
package com.wellerix.api.model;

public enum ApiEntityType {
  CLUSTER,
  SERVICE,
  ROLE,
  HOST
}
