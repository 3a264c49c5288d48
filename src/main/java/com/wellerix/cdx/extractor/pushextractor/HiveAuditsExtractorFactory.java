/*
 * Spring component that builds push extractors for Hive audit events. It accepts only HIVE
 * services, and only when the options enable sigma data extraction; for an accepted service it
 * resolves the cluster and service models through the two managers, creates an exporter on the
 * Hive query audits stream, and wraps both in a HiveAuditsPushExtractor. It reports the audits
 * data type for the extractors it builds.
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
import com.wellerix.navigator.ipc.AvroHiveAuditEvent;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HiveAuditsExtractorFactory implements PushExtractorFactory<AvroHiveAuditEvent> {

  private final CdhExtractorOptions options;
  private final ServiceManager serviceManager;
  private final ClusterManager clusterManager;

  @Autowired
  public HiveAuditsExtractorFactory(CdhExtractorOptions options, ClusterManager clusterManager,
    ServiceManager serviceManager) {
    this.options = options;
    this.clusterManager = clusterManager;
    this.serviceManager = serviceManager;
  }

  @Override
  public boolean isCompatible(CmApiClient cm, ApiCluster cluster,
    ApiService service) {
    // The service type string is compared exactly against the enum constant's name, so the
    // comparison is case-sensitive.
    return options.shouldExtractSigmaData() && ServiceType.HIVE.name().equals(service.getType());
  }

  @Override
  public PushExtractor<AvroHiveAuditEvent> getExtractor(CmApiClient cmApiClient, ApiService apiService,
    ApiCluster apiCluster, HadoopConfiguration config, ExporterFactory exporterFactory) {
    Cluster cluster = clusterManager.getOrCreateCluster(apiCluster);
    Service service = serviceManager.getOrCreateService(apiCluster, apiService, cmApiClient);
    // These exporter properties are handed to createExporter for this exporter only; here the
    // navigator telemetry switch is turned off.
    Properties overrides = new Properties();
    overrides.put("telemetry.navigator.enabled", false);
    // The exporter uses AvroHiveAuditEvent as its record type and takes its discard-file retention
    // period from the options.
    CdxExporter<AvroHiveAuditEvent> exporter = CdxExporterFactory.createExporter(
      DefaultStreams.HIVE_QUERY_AUDITS,
      exporterFactory,
      options,
      cluster,
      service,
      AvroHiveAuditEvent.class,
      overrides,
      -1L,
    options.getDiscardFilesRentionPeriod());

    // The context constructor rejects null options or service, so a null service from the lookup
    // would fail here with a NullPointerException.
    return new HiveAuditsPushExtractor(new PushExtractorContext(options, cluster, service), exporter);
  }

  @Override
  public String getPushDataType() {
    return AUDITS_PUSH_DATA;
  }
}
