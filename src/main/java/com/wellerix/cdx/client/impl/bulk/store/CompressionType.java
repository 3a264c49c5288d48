package com.wellerix.cdx.client.impl.bulk.store;

/**
 * The desired compression to apply to the serialized file. Depending on the
 * underlying upload mechanism, the file may already be compressed at the
 * transport level (e.g., DBUS).
 */
public enum CompressionType {
  /**
   * NONE leaves the serialized file as written.
   */
  NONE,
  GZIP,
  BZ2
}
