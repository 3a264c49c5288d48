/*
 * Tests ClusterManager against a mocked ApiCluster: the id it generates, the Cluster it creates,
 * and the registry behind hasCluster and getOrCreateCluster. A fresh manager is built before each
 * test, so no cluster is registered at the start of any test.
 */
package com.wellerix.cdx.extractor;

import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.cdx.client.util.MD5IdGenerator;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.ClusterStatus;
import com.wellerix.cdx.extractor.util.ClusterIdGenerator;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ClusterManagerTest {
  @Mock
  private CdhExtractorOptions options;

  private ClusterManager manager;

  @Mock
  private ApiCluster cluster;

  @Before
  public void setUp() {
    manager = new ClusterManager(new ClusterIdGenerator(), options);
    // Only the name and uuid feed the expected id below. The other stubs supply fixed values a
    // created Cluster can read.
    when(cluster.getName()).thenReturn("cluster");
    when(cluster.getUuid()).thenReturn("1234");
    when(cluster.getFullVersion()).thenReturn("5.8.0");
    when(cluster.getDisplayName()).thenReturn("Cluster");
    when(cluster.getMaintenanceMode()).thenReturn(false);
    when(cluster.getMaintenanceOwners()).thenReturn(Collections.emptyList());
  }


  @Test
  public void testGenerateClusterId() {
    // The expected id is the MD5 identity of the uuid and then the name, "1234" and "cluster". The
    // next test expects the same id from a Cluster created from this ApiCluster.
    Assert.assertEquals(MD5IdGenerator.generateIdentity("1234", "cluster"), manager.generateClusterId(cluster));
  }

  @Test
  public void testGenerateClusterIdForCluster() {
    Cluster c = manager.createCluster(cluster);
    Assert.assertEquals(MD5IdGenerator.generateIdentity("1234", "cluster"), manager.generateClusterId(c));
  }

  @Test
  public void testCreateCluster() {
    // The manager is new, so nothing is registered before createCluster runs.
    Assert.assertFalse(manager.hasCluster(cluster));
    Cluster c = manager.createCluster(cluster);
    Assert.assertEquals(c.getCdxId(), manager.generateClusterId(cluster));
    Assert.assertTrue(manager.hasCluster(cluster));
    // A newly created cluster is expected to report RUNNING.
    Assert.assertEquals(c.getStatus(), ClusterStatus.RUNNING);
  }

  @Test
  public void testGetOrCreateCluster() {
    Assert.assertFalse(manager.hasCluster(cluster));
    Cluster c = manager.getOrCreateCluster(cluster);
    Assert.assertTrue(manager.hasCluster(cluster));
    Cluster d = manager.getOrCreateCluster(cluster);
    // Checks reference equality, so the second call must return the registered instance rather
    // than a new one.
    Assert.assertTrue(c == d);
  }

}
