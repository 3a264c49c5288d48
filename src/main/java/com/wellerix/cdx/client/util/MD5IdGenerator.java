package com.wellerix.cdx.client.util;

import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Ints;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds identities as the lower-case hex MD5 of ordered string parts. The same parts in the same
 * order always give the same id; the result is safe to use as a file name.
 */
public class MD5IdGenerator {

  /**
   * Each part is hashed with its length in front (-1 for null), so the part boundaries and null
   * parts are kept apart: ("ab", "c") and ("a", "bc") give different ids.
   */
  public static String generateIdentity(String... parts) {
    MessageDigest md5;
    try {
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    for (String part : parts) {
      byte[] bytes = part == null ? new byte[0] : part.getBytes(StandardCharsets.UTF_8);
      md5.update(Ints.toByteArray(part == null ? -1 : bytes.length));
      md5.update(bytes);
    }
    return BaseEncoding.base16().lowerCase().encode(md5.digest());
  }
}
