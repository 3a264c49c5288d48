/*
 * Contract for factories that decide whether a service suits them, build a typed push extractor
 * for it, and name the kind of data it pushes.
 */
package com.wellerix.cdx.extractor.pushextractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.client.ExporterFactory;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;

/**
 * This interface represents a factory for a push extractor.
 */
public interface PushExtractorFactory<T> {

  /**
   * Data type labels returned by getPushDataType; the Hive factory returns AUDITS_PUSH_DATA and
   * the Impala factory PROFILES_PUSH_DATA.
   */
  static final String LINEAGE_PUSH_DATA = "Lineage";
  static final String AUDITS_PUSH_DATA = "Audits";
  static final String PROFILES_PUSH_DATA = "Profiles";

  boolean isCompatible(CmApiClient cm, ApiCluster cluster,
    ApiService service);

  /**
   * Callers should check isCompatible for the service first.
   */
  PushExtractor<T> getExtractor(CmApiClient cmApiClient, ApiService apiService,
                                                   ApiCluster apiCluster, HadoopConfiguration config,
                                                   ExporterFactory exporterFactory);

  String getPushDataType();
}
