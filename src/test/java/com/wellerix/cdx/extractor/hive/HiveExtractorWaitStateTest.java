/*
 * Checks the wait state behind extraction backoff: with no backoff it always allows extraction,
 * reset clears a backoff, and repeated backoffs lengthen how many checks are refused.
 */
package com.wellerix.cdx.extractor.hive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HiveExtractorWaitStateTest {
  @Test
  public void testWaitState() {
    HiveExtractorWaitState waitState = new HiveExtractorWaitState();
    assertTrue(waitState.shouldExtract());
    // if no setting to wait, then keep going
    assertTrue(waitState.shouldExtract());
  }

  @Test
  public void testReset() {
    HiveExtractorWaitState waitState = new HiveExtractorWaitState();
    waitState.backoff(1);
    waitState.reset();
    assertTrue(waitState.shouldExtract());
  }

  @Test
  public void testBackoff() {
    HiveExtractorWaitState waitState = new HiveExtractorWaitState();
    for (int i = 0; i < 2; i++) {
      // then make sure you wait
      waitState.backoff(5);
      // After the i-th backoff, shouldExtract refuses 2^i times before allowing: once after the
      // first, twice after the second.
      for (int j = 0; j < Math.pow(2, i); j++) {
        assertFalse(waitState.shouldExtract());
      }
      assertTrue(waitState.shouldExtract());
    }
    // Ten backoffs with 0 still leave extraction allowed at the next check.
    for (int i = 0; i < 10; i++) {
      waitState.backoff(0);
    }
    assertTrue(waitState.shouldExtract());
  }
}
