/*
 * Decides which Spark services get a lineage push extractor and builds it. isCompatible requires
 * nav-data extraction and a non-null cluster, then accepts SPARK2_ON_YARN on any version and
 * SPARK_ON_YARN only from 5.11 up. getExtractor gets the model cluster and the Spark service, and
 * derives an HDFS-typed service id for the same cluster. It joins an exporter on a fixed stream, a
 * per-service table writer and a context into a SparkPushExtractor.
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
import com.wellerix.cdx.extractor.model.SparkLineageGraphShim;
import com.wellerix.cdx.extractor.model.graph.SparkLineageGraph;
import com.wellerix.cdx.extractor.util.CdxExporterFactory;
import com.wellerix.cdx.extractor.util.LocalFileTableWriter;
import com.wellerix.cdx.extractor.util.TableWriter;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.version.VersionString;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SparkPushExtractorFactory implements PushExtractorFactory<SparkLineageGraphShim> {

  private static final Logger LOG =
      LoggerFactory.getLogger(SparkPushExtractorFactory.class);
  private final CdhExtractorOptions options;
  /**
   * Lowest cluster version for SPARK_ON_YARN; SPARK2_ON_YARN ignores it.
   */
  private final VersionString MIN_CDH_VERSION_SUPPORTED = VersionString.of("5.11");
  private final ServiceManager serviceManager;
  private final ClusterManager clusterManager;
  private final QueryIdGenerator queryIdGenerator;
  private final ObjectMapper mapper;

  @Autowired
  public SparkPushExtractorFactory(CdhExtractorOptions options,
      ClusterManager clusterManager, ServiceManager serviceManager,
      QueryIdGenerator queryIdGenerator,
      ObjectMapper webappObjectMapper) {
    this.options = options;
    this.clusterManager = clusterManager;
    this.serviceManager = serviceManager;
    this.mapper = webappObjectMapper;
    this.queryIdGenerator = queryIdGenerator;
  }

  @Override
  public boolean isCompatible(CmApiClient client, ApiCluster cluster, ApiService service) {
    if (!options.shouldExtractNavData()) {
      // When nav-data extraction is off, every service is rejected, Spark2 included.
      return false;
    }
    if (cluster != null) {
      VersionString clusterVersion = VersionString.of(cluster.getFullVersion());
      // Support SPARK2 in any version, support SPARK1 on CDH >= 5.11
      if (ServiceType.SPARK2_ON_YARN.name().equals(service.getType())) {
        return true;
      } else if (clusterVersion.compareTo(MIN_CDH_VERSION_SUPPORTED) >= 0) {
        return ServiceType.SPARK_ON_YARN.name().equals(service.getType());
      }
    }
    // A null cluster always ends here, whatever the service type.
    return false;
  }

  @Override
  public PushExtractor<SparkLineageGraphShim> getExtractor(CmApiClient client,
      ApiService apiService, ApiCluster apiCluster, HadoopConfiguration config,
      ExporterFactory exporterFactory) {
    LOG.debug("Creating push extractor for {} service.", apiService.getType());
    Cluster cluster = clusterManager.getOrCreateCluster(apiCluster);
    Service sparkService = serviceManager.getOrCreateService(apiCluster,
        apiService, client);
    // The HDFS id is built for this cluster with type HDFS and goes into the context as its HDFS
    // source id.
    String hdfsSrcId = serviceManager.generateServiceIdWithType(
        apiCluster, apiService, client, ServiceType.HDFS.name());
    // Both Spark types share this one stream, so the table writer name adds the service id to give
    // each Spark service its own writer name.
    String streamName = DefaultStreams.SPARK_ON_YARN_LINEAGE;
    CdxExporter<SparkLineageGraph> exporter = CdxExporterFactory.createExporter(streamName,
        exporterFactory, options, cluster, sparkService, SparkLineageGraph.class, -1L,
        options.getDiscardFilesRentionPeriod());

    TableWriter tableWriter =
        new LocalFileTableWriter(options, streamName + "-" + sparkService.getCdxId());
    // The Spark service is passed as both the service and the dedup service; SparkPushExtractor
    // reads only the service, the generator and the mapper from the context.
    return new SparkPushExtractor(new QueryPushExtractorContext(options,
        cluster, sparkService, sparkService, mapper, queryIdGenerator, hdfsSrcId), exporter, tableWriter);
  }

  @Override
  public String getPushDataType() {
    // Same data type as the query factory returns.
    return "Lineage";
  }


}
