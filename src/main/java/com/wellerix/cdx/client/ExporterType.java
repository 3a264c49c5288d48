package com.wellerix.cdx.client;

/**
 * Type of destination for exported data.
 */
public enum ExporterType {
  /**
   * File-based bulk exporter.
   */
  FILE,

  /**
   * No-op exporter.
   */
  NOOP
}
