package com.wellerix.cdx.extractor;

import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;

import java.util.List;
import java.util.Map;

/**
 * This interface represents a factory for a HDP service extractor.
 */
public interface HdpServiceExtractorFactory {

  /**
   * Returns a list of tasks useful for extracting metadata from a HDP service.
   */
  List<Runnable> getServiceExtractionTasks(HadoopConfiguration config, Cluster cluster);

  /**
   * Return the service type managed by this extractor.
   */
  ServiceType getServiceType();

  /**
   * Returns whether the extractor is ready for shutdown (i.e., all ongoing
   * extractions have completed).
   */
  boolean isReadyForShutdown(long lastActivityTime);

  /**
   * Returns stats related to the service extractions handled by this extractor.
   */
  Map<String, ServiceExtractionStats> getStats();

}
