/*
 * Spring component that builds push extractors for Impala query profiles, which travel as plain
 * strings. It accepts only IMPALA services, and only when the options enable sigma data
 * extraction; for an accepted service it resolves the cluster and service models through the two
 * managers, creates a string exporter on the Impala query profile stream, and wraps both in an
 * ImpalaProfilesPushExtractor. It reports the profiles data type.
 */
package com.wellerix.cdx.extractor.pushextractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.client.ExporterFactory;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ClusterManager;
import com.wellerix.cdx.extractor.ServiceManager;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.DefaultStreams;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.util.CdxExporterFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImpalaProfilesExtractorFactory implements PushExtractorFactory<String> {

  private final CdhExtractorOptions options;
  private final ServiceManager serviceManager;
  private final ClusterManager clusterManager;

  @Autowired
  public ImpalaProfilesExtractorFactory(CdhExtractorOptions options, ClusterManager clusterManager,
    ServiceManager serviceManager) {
    this.options = options;
    this.clusterManager = clusterManager;
    this.serviceManager = serviceManager;
  }

  @Override
  public boolean isCompatible(CmApiClient cm, ApiCluster cluster,
    ApiService service) {
    // Exact, case-sensitive match of the service type string against the enum constant's name.
    return options.shouldExtractSigmaData() && ServiceType.IMPALA.name().equals(service.getType());
  }

  @Override
  public PushExtractor<String> getExtractor(CmApiClient cmApiClient, ApiService apiService,
    ApiCluster apiCluster, HadoopConfiguration config, ExporterFactory exporterFactory) {
    Cluster cluster = clusterManager.getOrCreateCluster(apiCluster);
    Service service = serviceManager.getOrCreateService(apiCluster, apiService, cmApiClient);

    // Properties applied to this exporter only; the navigator telemetry switch is turned off for
    // it.
    Properties overrides = new Properties();
    overrides.put("telemetry.navigator.enabled", false);
    // The record type is String, and the discard-file retention period comes from the options.
    CdxExporter<String> exporter = CdxExporterFactory.createExporter(
        DefaultStreams.IMPALA_QUERY_PROFILE,
        exporterFactory,
        options,
        cluster,
        service,
        String.class,
        overrides,
        -1L,
        options.getDiscardFilesRentionPeriod());

    // A null service from the lookup would make the context constructor throw a
    // NullPointerException here.
    return new ImpalaProfilesPushExtractor(new PushExtractorContext(options, cluster, service), exporter);
  }

  @Override
  public String getPushDataType() {
    return PROFILES_PUSH_DATA;
  }
}
