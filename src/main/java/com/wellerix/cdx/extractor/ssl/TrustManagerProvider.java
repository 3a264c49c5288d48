package com.wellerix.cdx.extractor.ssl;

import javax.net.ssl.TrustManager;

/**
 * The trust managers for outgoing TLS connections. Null trust managers mean the JVM's defaults.
 */
public class TrustManagerProvider {
  private final TrustManager[] trustManagers;

  public TrustManagerProvider(TrustManager[] trustManagers) {
    this.trustManagers = trustManagers;
  }

  public TrustManager[] getTrustManagers() {
    return trustManagers;
  }
}
