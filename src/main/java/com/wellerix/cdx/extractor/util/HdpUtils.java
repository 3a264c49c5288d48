/*
 * Validates HDP cluster names and derives service ids from a cluster id and service type.
 */
package com.wellerix.cdx.extractor.util;

import com.wellerix.cdx.client.util.MD5IdGenerator;

import java.util.regex.Pattern;

public class HdpUtils {

  private static final Pattern ALPHANUMERIC_NAME_PATTERN =
      Pattern.compile("^[a-zA-Z0-9-_]+$");
  private static final short MAX_CLUSTER_NAME_LENGTH = 32;

  public static boolean isClusterNameValid(String clusterName) {
    boolean valid = clusterName != null;
    if (valid) {
      // With the ^ and $ anchors, find() only succeeds when the whole name matches, and + rejects
      // an empty name; e.g. "prod_1" passes, "prod 1" fails on the space, and a 33-character name
      // fails the length check.
      valid &= ALPHANUMERIC_NAME_PATTERN.matcher(clusterName).find();
      valid &= clusterName.length() <= MAX_CLUSTER_NAME_LENGTH;
    }
    return valid;
  }

  public static String generateServiceId(String clusterId, String type) {
    // The cluster id and type are passed in that order, so swapping them gives a different id.
    return MD5IdGenerator.generateIdentity(new String[] {clusterId, type});
  }

}
