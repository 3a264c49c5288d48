/*
 * Spring component that plugs the Spark 2 on YARN values into the shared Spark extractor factory:
 * its service type, the history server role type to look for, the event log stream to use and a
 * false Spark 1 flag.
 */
package com.wellerix.cdx.extractor.spark;

import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ClusterManager;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.ServiceManager;
import com.wellerix.cdx.extractor.model.DefaultStreams;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.ssl.TrustManagerProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Extractor factory for the Spark 2 on YARN service.
 */
@Component
public class Spark2ExtractorFactory extends AbstractSparkExtractorFactory {

  @Autowired
  public Spark2ExtractorFactory(ExtractorStateStore stateStore,
                                CdhExtractorOptions options,
                                ClusterManager clusterManager,
                                ServiceManager serviceManager,
                                TrustManagerProvider tMgrProvider) {
    // All collaborators are passed to the base factory unchanged; this class keeps no state of its
    // own.
    super(stateStore, options, clusterManager, serviceManager, tMgrProvider);
  }

  @Override
  public ServiceType getServiceType() {
    return ServiceType.SPARK2_ON_YARN;
  }

  @Override
  protected String getShsRoleType() {
    return "SPARK2_YARN_HISTORY_SERVER";
  }

  @Override
  protected String getEventLogStream() {
    return DefaultStreams.SPARK2_EVENT_LOG;
  }

  /**
   * A constant false marks the service this factory builds for as not Spark 1.
   */
  @Override
  protected boolean isSpark1() {
    return false;
  }
}
