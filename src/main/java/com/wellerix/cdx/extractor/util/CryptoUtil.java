package com.wellerix.cdx.extractor.util;

import com.wellerix.enterprise.crypto.EncryptUtil;

import java.security.GeneralSecurityException;

/**
 * Turns a configured secret into clear text.
 */
public class CryptoUtil {
  private static final String CREDENTIAL_ENV = "MGMT_DAEMON_CREDENTIAL_PASSWORD";

  /**
   * Plain values come back unchanged; encrypted ones are decrypted with the key from the
   * environment, the same way the exporter reads its credentials.
   */
  public static String getClearText(String value) {
    try {
      return EncryptUtil.decryptUsingEnvironment(value, CREDENTIAL_ENV);
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("Cannot decrypt a configured value.", e);
    }
  }
}
