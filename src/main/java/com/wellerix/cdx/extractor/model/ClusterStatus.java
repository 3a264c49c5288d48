/*
 * Three cluster states: running, shutdown begun and shutdown completed.
 */
package com.wellerix.cdx.extractor.model;

public enum ClusterStatus {
  RUNNING,
  SHUTDOWN_INITIATED,
  SHUTDOWN_COMPLETED
}
