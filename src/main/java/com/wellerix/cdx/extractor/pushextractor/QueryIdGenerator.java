package com.wellerix.cdx.extractor.pushextractor;

import com.wellerix.cdx.client.util.MD5IdGenerator;
import com.wellerix.cdx.extractor.model.Service;

import org.joda.time.Instant;

/**
 * Generates identifiers for query and Spark lineage graph data.
 */
public class QueryIdGenerator extends MD5IdGenerator {

  /**
   * @see #generateQueryExecIdentity
   */
  public String generateQueryIdentity(Service hmsService, String queryHash) {
    // Only the dedup service id and the query hash go in, so every execution of the same hash gets
    // the same id.
    return generateIdentity(hmsService.getCdxId(), queryHash);
  }
  /**
   * Id identifying a single execution of a query.
   */
  public String generateQueryExecIdentity(Service service, String queryHash, Instant timestamp) {
    // The start instant separates executions: one hash run at two start times gives two distinct
    // ids.
    return generateIdentity(service.getCdxId(), queryHash, timestamp.toString());
  }

  public String generateSparkIds(String sourceId, String identifier) {
    return generateIdentity(sourceId, identifier);
  }

}
