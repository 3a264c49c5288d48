/*
 * Mocks a service extractor factory for each of five types and runs HdpExtractionTaskFactory for
 * cluster hdp1, whose services and Hadoop settings come from the stubs/hdp folders. The test
 * checks which services got a task and what config each factory was handed, captured with Mockito.
 * A second call, given the tasks from the first, must add nothing.
 */
package com.wellerix.cdx.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.util.ClusterIdGenerator;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

/**
 * HDP mode builds one task per service of a cluster defined only by its config folders
 * (stubs/hdp), each service factory getting the cluster's Hadoop conf merged with its own files.
 */
public class HdpExtractionTaskFactoryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void testTasksFromConfigFolder() throws Exception {
    PropertiesConfiguration conf = new PropertiesConfiguration();
    conf.addProperty("scm.server.url", "http://127.0.0.1:1");
    conf.addProperty("scm.server.user", "admin");
    conf.addProperty("scm.server.password", "admin");
    conf.addProperty("data.dir", tmp.getRoot().getPath());
    conf.addProperty("hdp.enabled", "true");
    // Cluster-specific keys below are named after each listed cluster, here hdp1.
    conf.addProperty("hdp.cluster.names", "hdp1");
    conf.addProperty("hdp.hdp1.cluster.uuid", "8d2b5a3e-3f7a-4a53-9f39-6b0f6a1d2c11");
    conf.addProperty("hdp.hdp1.config.path", "stubs/hdp");
    CdhExtractorOptions options = new CdhExtractorOptions(conf);
    // No service id generators are given.
    ServiceManager svcMgr = new ServiceManager(
        new ClusterManager(new ClusterIdGenerator(), options), Collections.emptyList());
    // EnumMap keeps the factories in enum order.
    Map<ServiceType, HdpServiceExtractorFactory> factories = new EnumMap<>(ServiceType.class);
    for (ServiceType type : Lists.newArrayList(ServiceType.YARN, ServiceType.HIVE_ON_TEZ,
        ServiceType.OOZIE, ServiceType.SPARK2_ON_YARN, ServiceType.HIVE)) {
      HdpServiceExtractorFactory factory = mock(HdpServiceExtractorFactory.class);
      when(factory.getServiceType()).thenReturn(type);
      // Each called factory returns one task, so the task count equals the number of services
      // handled.
      when(factory.getServiceExtractionTasks(any(HadoopConfiguration.class), any(Cluster.class)))
          .thenReturn(Lists.newArrayList(mock(Runnable.class)));
      factories.put(type, factory);
    }
    HdpExtractionTaskFactory taskFactory = new HdpExtractionTaskFactory(options,
        new CdhExecutorFactory(options), Lists.newArrayList(factories.values()), svcMgr,
        new HdpConfigManager());

    List<Runnable> tasks = taskFactory.getTasks(Collections.emptyList());
    TreeSet<String> services = new TreeSet<>();
    // getService() is "<cluster>::<service type>", as the next assertion shows.
    tasks.forEach(t -> services.add(((CdhClientExtractionTask) t).getService()));
    assertEquals("[hdp1::HIVE_ON_TEZ, hdp1::OOZIE, hdp1::SPARK2_ON_YARN, hdp1::YARN]",
        services.toString());
    // HIVE's factory is never called, so only four services have tasks.
    verify(factories.get(ServiceType.HIVE), never())
        .getServiceExtractionTasks(any(HadoopConfiguration.class), any(Cluster.class));
    // The resource manager's web address comes from the YARN files under stubs/hdp.
    assertEquals("127.0.0.1:18088", conf(factories, ServiceType.YARN)
        .getString("yarn.resourcemanager.webapp.address"));
    assertEquals("file:///", conf(factories, ServiceType.HIVE_ON_TEZ).getString("fs.defaultFS"));
    // oozie.base.url ends in /oozie; the extractor adds that part itself.
    assertEquals("http://127.0.0.1:11000",
        conf(factories, ServiceType.OOZIE).getString("oozie.base.url"));
    // spark-defaults.conf separates keys from values by runs of spaces or a tab.
    HadoopConfiguration spark = conf(factories, ServiceType.SPARK2_ON_YARN);
    assertEquals("127.0.0.1:18089", spark.getString("spark.yarn.historyServer.address"));
    assertEquals("stubs/data/spark/eventlogs", spark.getString("spark.eventLog.dir"));
    assertEquals("false", spark.getString("spark.history.kerberos.enabled"));

    // Services whose task is still running get no second one.
    assertTrue(taskFactory.getTasks(tasks).isEmpty());
  }

  /**
   * verify also asserts the factory was called exactly once, then returns the config it was given.
   */
  private static HadoopConfiguration conf(Map<ServiceType, HdpServiceExtractorFactory> factories,
                                          ServiceType type) {
    ArgumentCaptor<HadoopConfiguration> conf = ArgumentCaptor.forClass(HadoopConfiguration.class);
    verify(factories.get(type)).getServiceExtractionTasks(conf.capture(), any(Cluster.class));
    return conf.getValue();
  }
}
