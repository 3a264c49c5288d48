/*
 * Exercises ServiceManager, which turns cluster and service API objects into Service models with
 * generated ids. It works against a spy wrapping a real ServiceManager, which is built with a real
 * ClusterManager and a DefaultServiceIdGenerator. Cluster, service and client inputs are Mockito
 * mocks that setUp stubs before each test. Tests check the generated ids, that repeated
 * get-or-create calls give equal results, and the HDP, HMS and Hive cases.
 */
package com.wellerix.cdx.extractor;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceState;
import com.wellerix.cdx.client.util.MD5IdGenerator;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.util.ClusterIdGenerator;
import com.wellerix.cdx.extractor.util.DefaultServiceIdGenerator;
import com.wellerix.cdx.extractor.util.HdpUtils;
import com.google.common.collect.Lists;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ServiceManagerTest {

  @Mock
  private CdhExtractorOptions options;
  private ServiceManager manager;
  @Mock
  private ApiCluster cluster;
  @Mock
  private Cluster clusterModel;
  @Mock
  private ApiService service;
  @Mock
  private ApiService hiveService;
  @Mock
  private CmApiClient client;
  /**
   * A separate real generator, used only to compute the expected cluster id in the HDP test,
   * independent of the one inside the manager.
   */
  private ClusterIdGenerator clusterIdGenerator = new ClusterIdGenerator();

  @Before
  public void setUp() {
    // The spy keeps the real behaviour but lets single methods such as generateServiceIdWithType
    // be stubbed in the HMS and Hive tests.
    manager = spy(new ServiceManager(new ClusterManager(new ClusterIdGenerator(), options),
        Collections.singleton(new DefaultServiceIdGenerator())));
    // All four mocks are stubbed fresh for every test, so stubs added inside one test never leak
    // into another.
    setUpCluster();
    setUpClusterModel();
    setUpService();
    setUpHiveService();
  }

  private void setUpCluster() {
    when(cluster.getName()).thenReturn("cluster");
    when(cluster.getUuid()).thenReturn("1234");
    when(cluster.getFullVersion()).thenReturn("5.8.0");
    when(cluster.getDisplayName()).thenReturn("Cluster");
    when(cluster.getMaintenanceMode()).thenReturn(false);
    when(cluster.getMaintenanceOwners()).thenReturn(Collections.emptyList());
  }

  private void setUpClusterModel() {
    when(clusterModel.getName()).thenReturn("cluster");
    when(clusterModel.getCmUuid()).thenReturn("1234");
    // getName is stubbed twice and Mockito answers with the later stub, so the model's name is
    // "Cluster" wherever the tests call it.
    when(clusterModel.getName()).thenReturn("Cluster");
    when(clusterModel.getDisplayName()).thenReturn("Cluster");
    when(clusterModel.getMaintenanceOwners()).thenReturn(Lists.newLinkedList());
  }

  private void setUpService() {
    when(service.getName()).thenReturn("service");
    when(service.getType()).thenReturn(ServiceType.IMPALA.name());
    when(service.getDisplayName()).thenReturn("Service");
    when(service.getMaintenanceMode()).thenReturn(false);
    when(service.getMaintenanceOwners()).thenReturn(Collections.emptyList());
    when(service.getServiceUrl()).thenReturn("http:/foo");
    when(service.getServiceState()).thenReturn(ApiServiceState.STARTED);
  }

  private void setUpHiveService() {
    when(hiveService.getName()).thenReturn("service");
    when(hiveService.getType()).thenReturn(ServiceType.HIVE.name());
    when(hiveService.getDisplayName()).thenReturn("Service");
    when(hiveService.getMaintenanceMode()).thenReturn(false);
    when(hiveService.getMaintenanceOwners()).thenReturn(Collections.emptyList());
    when(hiveService.getServiceUrl()).thenReturn("http:/foo");
    when(hiveService.getServiceState()).thenReturn(ApiServiceState.STARTED);
  }

  @Test
  public void testGenerateClusterId() {
    // Expected value is a two-level hash: uuid "1234" with name "cluster" gives the cluster id,
    // which is then hashed with service name "service".
    String clusterId = MD5IdGenerator.generateIdentity("1234", "cluster");
    assertEquals(MD5IdGenerator.generateIdentity(clusterId, "service"),
        manager.generateServiceId(cluster, service, client));
  }

  @Test
  public void testCreateService() {
    Service s = manager.createService(cluster, service, client);
    // Calling generateServiceId again must return the id stored on the created service, so id
    // generation must be deterministic for the same inputs.
    assertEquals(s.getCdxId(), manager.generateServiceId(cluster, service, client));
  }

  @Test
  public void testGetOrCreateService() {
    Service s = manager.getOrCreateService(cluster, service, client);
    // The second call with identical inputs must yield a Service equal to the first.
    Service t =  manager.getOrCreateService(cluster, service, client);
    assertEquals(s, t);
  }

  @Test
  public void testCreateServiceForHdp() {
    // The HDP path takes a cluster model and a type name rather than an ApiService, so name,
    // display name and type are all expected to be the type string.
    Service s = manager.getOrCreateServiceForHdp(clusterModel, ServiceType.HIVE_ON_TEZ.name());
    assertEquals(s.getCdxId(), HdpUtils.generateServiceId(
        clusterIdGenerator.generateIdentity(clusterModel.getCmUuid(), clusterModel.getName()),
        ServiceType.HIVE_ON_TEZ.name()));
    assertEquals(s.getDisplayName(), ServiceType.HIVE_ON_TEZ.name());
    assertEquals(s.getName(), ServiceType.HIVE_ON_TEZ.name());
    assertEquals(s.getType(), ServiceType.HIVE_ON_TEZ.name());
    assertEquals(0, s.getMaintenanceOwners().size());
  }

  @Test
  public void testGetOrCreateServiceForHdp() {
    Service s = manager.getOrCreateServiceForHdp(clusterModel, ServiceType.HIVE_ON_TEZ.name());
    Service t = manager.getOrCreateServiceForHdp(clusterModel, ServiceType.HIVE_ON_TEZ.name());
    assertEquals(s, t);
  }

  @Test
  public void testGetOrCreateServiceHMS() {
    // doReturn is used instead of when because, on a spy, when would invoke the real method while
    // setting up the stub.
    doReturn("HMSId").when(manager).generateServiceIdWithType(cluster, hiveService, client, "HMS");
    Service s = manager.getOrCreateServiceHMS(cluster, hiveService, client);
    Service t = manager.getOrCreateServiceHMS(cluster, hiveService, client);
    assertEquals(s, t);
  }

  @Test
  public void testGetOrCreateServiceHMSVerifyDb() {
    // Each metastore database setting is read from the client by its config key, and the stubbed
    // values let the assertions below check that the HMS service copies them.
    doReturn("dbHost").when(client).getServiceConfig(hiveService, "hive_metastore_database_host");
    doReturn("dbName").when(client).getServiceConfig(hiveService, "hive_metastore_database_name");
    doReturn("dbPort").when(client).getServiceConfig(hiveService, "hive_metastore_database_port");
    doReturn("dbUser").when(client).getServiceConfig(hiveService, "hive_metastore_database_user");

    doReturn("HMSId").when(manager).generateServiceIdWithType(cluster, hiveService, client, "HMS");
    Service s = manager.getOrCreateServiceHMS(cluster, hiveService, client);

    assertEquals("dbHost", s.getHmsDbHost());
    assertEquals("dbName", s.getHmsDbName());
    assertEquals("dbPort", s.getHmsDbPort());
    assertEquals("dbUser", s.getHmsDbUser());
  }

  @Test
  public void testGetOrCreateServiceHive() {
    // Both ids are stubbed because building a HIVE service also builds its HMS template.
    doReturn("HIVEId").when(manager).generateServiceIdWithType(cluster, hiveService, client, "HIVE");
    doReturn("HMSId").when(manager).generateServiceIdWithType(cluster, hiveService, client, "HMS");
    Service s2 = manager.getOrCreateService(cluster, hiveService, client);
    assertEquals(s2.getType(), "HIVE");
    // A Hive service is expected to carry a service template of type HMS.
    assertEquals(s2.getServiceTemplate().getType(), "HMS");
  }
}
