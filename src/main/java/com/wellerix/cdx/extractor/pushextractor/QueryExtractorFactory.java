/*
 * Decides whether a cluster service gets a query lineage push extractor, and builds one when it
 * does. isCompatible first checks the nav-data option, then accepts Impala on any cluster version
 * and Hive only from 5.5 up. getExtractor gets the model cluster, the service and its HMS service
 * through the injected managers, and picks a stream name from the service type. It then joins an
 * exporter, a local table writer and a QueryPushExtractorContext into a QueryPushExtractor. Every
 * extractor it builds gets the same QueryIdGenerator and ObjectMapper.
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
import com.wellerix.cdx.extractor.model.LineageGraphShim;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.model.graph.LineageGraph;
import com.wellerix.cdx.extractor.util.CdxExporterFactory;
import com.wellerix.cdx.extractor.util.LocalFileTableWriter;
import com.wellerix.cdx.extractor.util.TableWriter;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.version.VersionString;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Factory class for creating query push extractors (e.g. Hive, Impala).
 */
@Component
public class QueryExtractorFactory implements PushExtractorFactory<LineageGraphShim> {
  private static final Logger LOG =
      LoggerFactory.getLogger(QueryExtractorFactory.class);
  private final QueryIdGenerator queryIdGenerator;
  private final CdhExtractorOptions options;
  /**
   * Lowest cluster version on which Hive is accepted; Impala skips this check.
   */
  private final VersionString MIN_CDH_VERSION_SUPPORTED = VersionString.of("5.5");
  private final ServiceManager serviceManager;
  private ClusterManager clusterManager;
  /**
   * Passed into each context, where the query extractor uses it to render graphs for debug
   * logging.
   */
  private final ObjectMapper mapper;

  @Autowired
  public QueryExtractorFactory(CdhExtractorOptions options,
      QueryIdGenerator queryIdGenerator, ClusterManager clusterManager,
      ServiceManager serviceManager, ObjectMapper webappObjectMapper) {
    this.options = options;
    this.queryIdGenerator = queryIdGenerator;
    this.clusterManager = clusterManager;
    this.serviceManager = serviceManager;
    this.mapper = webappObjectMapper;
  }

  @Override
  public boolean isCompatible(CmApiClient client, ApiCluster cluster, ApiService service) {

    // With nav-data extraction off, no service is accepted, whatever its type or version.
    if (!options.shouldExtractNavData()) {
      return false;
    }

    // A null cluster yields false for every service type, Impala included.
    if (cluster != null) {
      // Always support Impala
      if (ServiceType.IMPALA.name().equals(service.getType())) {
        return true;
      }

      VersionString clusterVersion = VersionString.of(cluster.getFullVersion());
      // Example: a cluster ordered below 5.5 leaves Hive out and falls through to false; at 5.5 or
      // above, any type other than HIVE also returns false.
      if (clusterVersion.compareTo(MIN_CDH_VERSION_SUPPORTED) >= 0) {
        // If cluster is compatible, Hive is supported.
        return ServiceType.HIVE.name().equals(service.getType());
      }
    }
    return false;
  }

  @Override
  public PushExtractor<LineageGraphShim> getExtractor(CmApiClient client,
      ApiService apiService, ApiCluster apiCluster, HadoopConfiguration config,
      ExporterFactory exporterFactory) {

    LOG.debug("Creating push extractor for {} service.", apiService.getType());
    Cluster cluster = clusterManager.getOrCreateCluster(apiCluster);
    Service service = serviceManager.getOrCreateService(apiCluster, apiService, client);
    // The HMS service becomes the context's dedup service, so a graph's query id depends on it and
    // the query hash, not on the service that ran the query.
    Service hmsService = serviceManager.getOrCreateServiceHMS(apiCluster, apiService,
        client);
    // The exporter and the table writer take the same stream name; the writer's temp files also
    // carry the service id, so two services of one stream do not take each other's files.
    String streamName = getStreamName(service.getType());
    // The exporter is typed to LineageGraph, the inner graph that extract sends, not the shim that
    // arrives.
    CdxExporter<LineageGraph> exporter = CdxExporterFactory.createExporter(streamName,
            exporterFactory, options, cluster, service, LineageGraph.class, -1L,
            options.getDiscardFilesRentionPeriod());

    TableWriter tableWriter =
        new LocalFileTableWriter(options, streamName + "-" + service.getCdxId());

    // The query extractor gets no HDFS source id; the Spark factory is the one that fills it.
    return new QueryPushExtractor(
        new QueryPushExtractorContext(options, cluster, service, hmsService, mapper,
          queryIdGenerator, null), exporter, tableWriter);
  }

  private String getStreamName(String type) {
    // A null or empty type throws IllegalArgumentException before any stream is chosen.
    Preconditions.checkArgument(!StringUtils.isEmpty(type));
    if(ServiceType.IMPALA.name().equals(type)){
      return DefaultStreams.IMPALA_QUERY_LINEAGE;
    }

    if(ServiceType.HIVE.name().equals(type)){
      return DefaultStreams.HIVE_QUERY_LINEAGE;
    }

    // channel for supporting custom parser
    LOG.info("Custom query push extractor stream for: " + type);
    // Example: a type X gives the stream X-query-lineage.
    return type + "-query-lineage";
  }

  @Override
  public String getPushDataType() {
    // Same data type as the Spark factory returns.
    return "Lineage";
  }
}
