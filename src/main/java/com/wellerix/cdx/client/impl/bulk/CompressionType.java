/*
 * Compression formats for downloaded files; contains needs an exact, case-sensitive name and
 * returns false for null.
 */
package com.wellerix.cdx.client.impl.bulk;

public enum CompressionType {
  NONE,
  GZIP,
  BZ2, ;
  public static boolean contains(String typeStr) {
    for (CompressionType compressionType : CompressionType.values()) {
      if (compressionType.name().equals(typeStr)) {
        return true;
      }
    }
    return false;
  }
}
