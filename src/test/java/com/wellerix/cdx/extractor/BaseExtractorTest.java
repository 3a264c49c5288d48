/*
 * Extends the shared mocked setup with a fresh temporary data directory for each test, points the
 * mocked options at it and opens an ExtractorStateStore there, then deletes the directory after
 * each test. Subclasses also get a helper that builds a Service whose id comes from a
 * DefaultServiceIdGenerator.
 */
package com.wellerix.cdx.extractor;

import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.util.DefaultServiceIdGenerator;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;

public abstract class BaseExtractorTest extends BaseTest {
  protected static final String SERVICE_NAME = "test";
  protected static final String TENANT_ID = "TENANT_ID";
  private static final String CLUSTER_ID = "cluster1";
  /**
   * Hides the parent's ServiceIdGenerator field of the same name, so code in this class and its
   * subclasses sees this DefaultServiceIdGenerator, while the parent's field still holds its own
   * generator.
   */
  protected DefaultServiceIdGenerator serviceIdGenerator;
  private File tempDir;
  protected ExtractorStateStore stateStore;

  @Override
  @Before
  public void baseSetup() {
    // Runs the parent's stubbing first, so the data dir stub below replaces the parent's fixed
    // path with the temporary one.
    super.baseSetup();
    serviceIdGenerator = new DefaultServiceIdGenerator();
    tempDir = Files.createTempDir();
    when(options.getDataDir()).thenReturn(tempDir.getAbsolutePath());
    try {
      // Built after the data dir stub. The checked IOException is rethrown unchecked because this
      // override cannot add a throws clause the parent method lacks.
      stateStore = new ExtractorStateStore(options);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @After
  public void baseCleanup() throws Exception {
    // Guards against a setup that failed before the directory was created.
    if (tempDir != null) {
      FileUtils.deleteDirectory(tempDir);
    }
  }

  protected Service createTestService(ServiceType serviceType) {
    String clusterId = CLUSTER_ID;
    Service service = new Service();
    service.setSourceId(clusterId);
    service.setServiceUrl("fooURL");
    service.setType(serviceType.name());
    service.setName(SERVICE_NAME);
    ApiService apiService = new ApiService();
    apiService.setName(SERVICE_NAME);
    apiService.setType("HDFS");
    ApiCluster apiCluster = new ApiCluster();
    // The id comes from the fixed cluster id, an ApiService named like the service with type HDFS,
    // and an empty ApiCluster, whatever serviceType was passed.
    service.setCdxId(serviceIdGenerator.generateIdentity(clusterId, apiService, apiCluster, client));
    return service;
  }
}
