/*
 * Holds the id generator, the JSON mapper, the dedup service and the HDFS source id, next to the
 * base options, cluster and service, for query and Spark push extractors to read.
 */
package com.wellerix.cdx.extractor.pushextractor;

import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.Service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

/**
 * Extension of PushExtractorContext for Query-style push extractors.
 */
public class QueryPushExtractorContext extends PushExtractorContext {
  private final QueryIdGenerator queryIdGenerator;
  private final ObjectMapper objectMapper;
  /**
   * Service whose id keys the query id; the Spark factory sets it to the Spark service itself.
   */
  private final Service queryDedupService;
  private final String hdfsSourceId;

  public QueryPushExtractorContext(CdhExtractorOptions options, Cluster cluster, Service
      service, Service queryDedupService, ObjectMapper objectMapper,
      QueryIdGenerator queryIdGenerator, String hdfsSourceId) {
    super(options, cluster, service);
    // The generator and the mapper must be non-null or NullPointerException is thrown. The dedup
    // service and the HDFS source id may be null, and the query factory passes null for the
    // latter.
    Preconditions.checkNotNull(queryIdGenerator);
    Preconditions.checkNotNull(objectMapper);
    this.queryIdGenerator = queryIdGenerator;
    this.objectMapper = objectMapper;
    this.queryDedupService = queryDedupService;
    this.hdfsSourceId = hdfsSourceId;
  }

  public QueryIdGenerator getQueryIdGenerator() {
    return queryIdGenerator;
  }

  public ObjectMapper getObjectMapper() {
    return objectMapper;
  }

  public Service getQueryDedupService() {
    return queryDedupService;
  }

  public String getHdfsSourceId(){
    return hdfsSourceId;
  }
}
