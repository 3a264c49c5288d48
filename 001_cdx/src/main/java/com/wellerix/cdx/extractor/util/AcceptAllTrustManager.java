package com.wellerix.cdx.extractor.util;

import javax.net.ssl.TrustManager;

/**
 * Placeholder trust manager used when certificate validation is disabled.
 */
public class AcceptAllTrustManager implements TrustManager {
}
