// Stand-in for the maker's enterprise library EncryptUtil. The maker's encrypted-value format and
// its key are not known here and none is made up: every value is taken as clear text and comes
// back unchanged, so configured values must be given in the clear.
package com.wellerix.enterprise.crypto;

import java.security.GeneralSecurityException;

public class EncryptUtil {
  /**
   * @param value a configured value
   * @param envName the environment variable that would hold the decryption password
   */
  public static String decryptUsingEnvironment(String value, String envName)
      throws GeneralSecurityException {
    return value;
  }
}
