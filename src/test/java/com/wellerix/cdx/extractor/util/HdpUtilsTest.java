/*
 * Checks cluster name validation: up to 32 characters, including underscores and mixed case, pass,
 * while null and longer names fail.
 */
package com.wellerix.cdx.extractor.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HdpUtilsTest {

  @Test
  public void testIsClusterNameValid() {
    assertTrue(HdpUtils.isClusterNameValid("Hdp_3_valid_cluster"));
    // 32 characters is the longest name accepted; the 33-character name below is rejected.
    assertTrue(HdpUtils.isClusterNameValid("01234567890123456789012345678912"));

    assertFalse(HdpUtils.isClusterNameValid(null));
    assertFalse(HdpUtils.isClusterNameValid("012345678901234567890123456789123"));
  }
}
