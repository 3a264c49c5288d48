/*
 * Checks that the default cluster type is "HDP" when HDP support is switched on and "REGULAR"
 * otherwise, using option mocks inherited from BaseTest.
 */
package com.wellerix.cdx.extractor.util;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

import com.wellerix.cdx.extractor.BaseTest;

import org.junit.Test;

public class ExporterConfigUtilTest extends BaseTest {

  @Test
  public void defaultClusterTypeIsHDPWhenHdpSupportIsEnabled() {
    when(hdpExtractorOptions.isHdpEnabled()).thenReturn(true);
    assertEquals("HDP", ExporterConfigUtil.getDefaultClusterType(options));
  }

  @Test
  public void defaultClusterTypeIsREGULARWhenHdpSupportIsNotEnabled() {
    // isHdpEnabled is left unstubbed here, so the mock returns false.
    assertEquals("REGULAR", ExporterConfigUtil.getDefaultClusterType(options));
  }
}
