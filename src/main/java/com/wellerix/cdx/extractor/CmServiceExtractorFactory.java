package com.wellerix.cdx.extractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;

import java.util.List;
import java.util.Map;

/**
 * This interface represents a factory for a CM service extractor.
 */
public interface CmServiceExtractorFactory {

  /**
   * Return true if the extractor managed by this factory supports this service;
   * return false otherwise.
   *
   * @param cm The API for the CM instance that manages this service.
   * @param cluster The CM cluster that manages this service.
   * @param service The service for which a service extractor should be returned.
   * @return True if the extractor managed by this factory supports this service,
   * false otherwise.
   */
  boolean isCompatible(CmApiClient cm, ApiCluster cluster, ApiService service);

  /**
   * Returns a list of tasks useful for extracting metadata from a CM service.
   */
  List<Runnable> getTasks(CmApiClient cmApiClient, ApiCluster apiCluster,
      ApiService apiService, HadoopConfiguration config);

  /**
   * Returns whether the extractor is ready for shutdown (i.e., all ongoing
   * tasks have completed after the given lastActivityTime ms)
   */
  boolean isReadyForShutdown(long lastActivityTime);

  /**
   * Return extraction stats for all service extraction tasks.
   */
  Map<String, ServiceExtractionStats> getStats();

}
