/*
 * A URL counts as SSL-enabled only when non-null and starting with lowercase "https".
 */
package com.wellerix.cdx.extractor.util;

/**
 * Ssl utilities.
 */
public class SslUtils {
  public static final String PROTOCOL_HTTP = "http";
  public static final String PROTOCOL_HTTPS = "https";

  public static boolean isSslEnabled(String url) {
    return url != null && url.startsWith(PROTOCOL_HTTPS);
  }
}
