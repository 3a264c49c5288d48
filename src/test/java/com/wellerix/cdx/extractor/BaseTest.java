/*
 * Before each test, builds mocked extractor options backed by a real configuration of JVM system
 * properties, plus real cluster and service managers that use those options. The stubs fix the
 * credentials, a no-op exporter, a fixed data dir and HDP switched off. Subclasses can restub any
 * of these after calling baseSetup. The service manager receives a single id generator that treats
 * every service type as supported.
 */
package com.wellerix.cdx.extractor;

import static org.mockito.Mockito.when;

import com.wellerix.cdx.client.ExporterType;
import com.wellerix.cdx.client.util.CdxCompositeConfiguration;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.util.ClusterIdGenerator;
import com.wellerix.cdx.extractor.util.DefaultServiceIdGenerator;
import com.wellerix.cdx.extractor.util.MRIdGenerator;
import com.wellerix.cdx.extractor.util.ServiceIdGenerator;

import java.util.Collections;

import org.apache.commons.configuration.SystemConfiguration;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public abstract class BaseTest {
  public static final String ALTUS_KEY = "ALTUS_KEY_ID";
  public static final String ALTUS_SECRET = "ALTUS_PRIVATE_KEY";

  @Mock
  protected CdhExtractorOptions options;
  @Mock
  protected HdpExtractorOptions hdpExtractorOptions;

  @Mock
  protected CmApiClient client;

  protected ClusterManager clusterManager;

  protected ServiceManager serviceManager;

  protected ClusterIdGenerator clusterIdGenerator;

  protected ServiceIdGenerator serviceIdGenerator;

  protected MRIdGenerator mrIdGenerator;

  @Before
  public void baseSetup() {
    SystemConfiguration systemConfiguration = new SystemConfiguration();
    CdxCompositeConfiguration allConfigs = new CdxCompositeConfiguration();
    allConfigs.addConfiguration(systemConfiguration, true);
    // A spy over the composite lets tests stub or verify single configuration lookups, while
    // unstubbed calls still read system properties.
    when(options.getConfiguration()).thenReturn(Mockito.spy(allConfigs));
    when(options.getCcsAccessKeyId()).thenReturn(ALTUS_KEY);
    when(options.getCcsPrivateKey()).thenReturn(ALTUS_SECRET);
    when(options.getExporterType()).thenReturn(ExporterType.NOOP);
    when(options.getDataDir()).thenReturn("/tmp/tp_data_dir");
    when(options.getHdpExtractorOptions()).thenReturn(hdpExtractorOptions);
    when(hdpExtractorOptions.isHdpEnabled()).thenReturn(false);
    clusterIdGenerator = new ClusterIdGenerator();
    // The cluster manager takes the mocked options, so it sees the stubs above.
    clusterManager = new ClusterManager(clusterIdGenerator, options);
    serviceIdGenerator = new TestServiceIdGenerator();
    // This is the only generator registered with the service manager.
    serviceManager = new ServiceManager(clusterManager, Collections.singletonList(serviceIdGenerator));
    mrIdGenerator = new MRIdGenerator();
  }

  /**
   * Answers true for any type, so every service counts as supported whatever the parent class
   * would answer.
   */
  private class TestServiceIdGenerator extends DefaultServiceIdGenerator {
    @Override
    public boolean isSupportedService(String serviceType) {
      return true;
    }
  }
}
