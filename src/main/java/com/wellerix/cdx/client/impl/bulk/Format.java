package com.wellerix.cdx.client.impl.bulk;

/**
 * Specifies the output format to which records will be serialized.
 */
public enum Format {
  // currently only json is supported
  JSON
}
