/*
 * Hands out a new HiveExtractorHelperImpl on each call, with no caching.
 */
package com.wellerix.cdx.extractor.hive;

public class HiveExtractorHelperFactory {
  public static HiveExtractorHelper newHelper() {
    return new HiveExtractorHelperImpl();
  }
}
