/*
 * Passes posted lineage graphs to the push extractor registered for the cluster, the service and
 * the "Lineage" kind. Generic graphs and Spark graphs use the same lookup key, and Spark graphs
 * need that extractor to be a SparkPushExtractor. Unlike the audit and profile resources, it
 * checks no option and filters no entries. Every collection goes to the extractor as posted.
 */
package com.wellerix.cdx.extractor.api.v1.impl;

import com.wellerix.cdx.extractor.api.v1.OperationLineageResource;
import com.wellerix.cdx.extractor.model.LineageGraphShim;
import com.wellerix.cdx.extractor.model.SparkLineageGraphShim;
import com.wellerix.cdx.extractor.pushextractor.PushExtractor;
import com.wellerix.cdx.extractor.pushextractor.PushExtractorManager;
import com.wellerix.cdx.extractor.pushextractor.SparkPushExtractor;

import java.util.Collection;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("operationLineageResource")
public class OperationLineageResourceImpl implements OperationLineageResource {
  private static final Logger LOG =
      LoggerFactory.getLogger(OperationLineageResourceImpl.class);

  private PushExtractorManager pushExtractorManager;

  @Autowired
  public OperationLineageResourceImpl(PushExtractorManager pushExtractorManager) {
    this.pushExtractorManager = pushExtractorManager;
  }

  @Override
  public void addLineageGraph(String clusterName, String serviceName,
      Collection<LineageGraphShim> entries) {
    // Both methods look up the same "Lineage" key, so one cluster and service pair has a single
    // lineage extractor.
    PushExtractor<LineageGraphShim> pushExtractor =
        pushExtractorManager.getExtractor(clusterName,
            serviceName, "Lineage");
    // The thrown IllegalArgumentException is mapped to 400 by ApiExceptionMapper; the log is at
    // debug level only.
    if (pushExtractor == null) {
      String message = String.format("No push extractor for cluster %s and service %s",
          clusterName, serviceName);
      LOG.debug(message);
      throw new IllegalArgumentException(message);
    }

    // The posted collection goes to the extractor unchanged, and a false result ends the request
    // with a 500.
    boolean success = pushExtractor.extract(entries);
    if (!success) {
      ApiUtils.sendErrorQuietly(Response.Status.INTERNAL_SERVER_ERROR,
          "Failed to extract Impala/Hive lineage.");
    }
  }

  @Override
  public void addSparkLineageGraph(String clusterName, String serviceName,
      Collection<SparkLineageGraphShim> entries) {
    // The cast happens before the null check; a registered extractor of another class would throw
    // ClassCastException here, which the mapper turns into a 500.
    SparkPushExtractor sparkPushExtractor =
        (SparkPushExtractor)pushExtractorManager.getExtractor(clusterName,
            serviceName, "Lineage");
    // sendErrorQuietly always throws a WebApplicationException with 400 and the message as plain
    // body, so the extract call below is never reached with a null extractor.
    if (sparkPushExtractor == null) {
      String message = String.format("No push extractor for cluster %s and service %s",
          clusterName, serviceName);
      LOG.debug(message);
      ApiUtils.sendErrorQuietly(Response.Status.BAD_REQUEST, message);
    }

    // A false result ends the request with a 500 through sendErrorQuietly.
    boolean success = sparkPushExtractor.extract(entries);
    if (!success) {
      ApiUtils.sendErrorQuietly(Response.Status.INTERNAL_SERVER_ERROR,
          "Failed to extract Spark lineage.");
    }
  }
}
