/*
 * Takes the lineage graph out of each incoming shim and stamps ids, source id and extraction time
 * on it. It then adds every source and target table to the table writer, logs the graph and sends
 * it through the exporter. After each batch the writer is rolled over once, and the inherited
 * finish time moves to the latest graph end seen.
 */
package com.wellerix.cdx.extractor.pushextractor;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.model.LineageGraphShim;
import com.wellerix.cdx.extractor.model.graph.Edge;
import com.wellerix.cdx.extractor.model.graph.LineageGraph;
import com.wellerix.cdx.extractor.model.graph.Vertex;
import com.wellerix.cdx.extractor.util.TableWriter;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collection;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QueryPushExtractor assigns identifiers to query lineage graphs, records the
 * tables they read and write, and exports them one by one.
 */
public class QueryPushExtractor extends AbstractPushExtractor<LineageGraphShim, LineageGraph> {
  private static final Logger LOG = LoggerFactory.getLogger(QueryPushExtractor.class);
  private final QueryPushExtractorContext context;

  public QueryPushExtractor(QueryPushExtractorContext context,
      CdxExporter<LineageGraph> exporter, TableWriter tableWriter) {
    super(context, exporter, tableWriter);
    this.context = context;
  }

  @Override
  public boolean extract(Collection<LineageGraphShim> graphs) {
    // Starts from the inherited maxFinishTime, so a batch never moves it backwards; an empty batch
    // keeps it and still rolls the writer over.
    long maxEndTimeStamp = this.maxFinishTime;
    for (LineageGraphShim gShim : graphs) {
      LineageGraph g = gShim.getLineageGraph();
      // Ids must be set before publish, because the exporter sends the graph as it stands.
      processGraph(g);
      writeTables(g);
      publish(g);
      // Duration is added straight to the start in milliseconds; for example, a start of 1000 and
      // a duration of 250 give an end of 1250.
      maxEndTimeStamp = Math.max(maxEndTimeStamp, g.getStartTimestamp().getMillis() + g
          .getDuration());
    }
    tableWriter.rollover();
    updateTimes(maxEndTimeStamp, Instant.now().getMillis());
    return true;
  }

  private void writeTables(LineageGraph graph) {
    for (Edge edge: graph.getEdges()) {
      for(Vertex vertex: edge.getSources()) {
        tableWriter.addTable(vertex.getDatabaseName(), vertex.getTableName());
      }
      for(Vertex vertex: edge.getTargets()) {
        tableWriter.addTable(vertex.getDatabaseName(), vertex.getTableName());
      }
    }
  }

  private void publish(LineageGraph g) {
    try {
      // A graph that fails to serialize is logged by its query text instead, and it is sent either
      // way.
      LOG.debug("Sending {}", context.getObjectMapper().writeValueAsString(g));
    } catch (JsonProcessingException e) {
      LOG.debug("Sending {}", g.getQueryText());
    }
    cdxExporter.send(g);
  }

  private void processGraph(LineageGraph g) {
    // The execution id mixes in the start time, so reruns of one query get distinct ids. The query
    // id below uses only the dedup service and the hash, so it stays the same across runs.
    g.setCdxId(context.getQueryIdGenerator()
        .generateQueryExecIdentity(context.getService(), g.getQueryHash(),
            g.getStartTimestamp()));
    g.setQueryId(context.getQueryIdGenerator()
        .generateQueryIdentity(context.getQueryDedupService(), g.getQueryHash()));
    g.setSourceId(context.getService().getCdxId());
    g.setExtractionTime(new Instant());
  }
}
