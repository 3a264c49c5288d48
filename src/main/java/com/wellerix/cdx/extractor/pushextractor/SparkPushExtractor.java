/*
 * Pushes Spark lineage graphs. Each shim's graph gets ids derived from its application ids and the
 * service id, is logged and sent through the exporter, and has its Hive inputs and outputs added
 * to the table writer. As in the query extractor, each batch ends with one rollover, and the
 * inherited finish time advances to the latest start plus duration.
 */
package com.wellerix.cdx.extractor.pushextractor;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.model.SparkLineageGraphShim;
import com.wellerix.cdx.extractor.model.graph.SparkInput;
import com.wellerix.cdx.extractor.model.graph.SparkLineageGraph;
import com.wellerix.cdx.extractor.model.graph.SparkOutput;
import com.wellerix.cdx.extractor.util.TableWriter;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collection;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkPushExtractor extends AbstractPushExtractor<SparkLineageGraphShim, SparkLineageGraph> {
  private static final Logger LOG = LoggerFactory.getLogger(SparkPushExtractor.class);
  private final QueryPushExtractorContext context;

  public SparkPushExtractor(QueryPushExtractorContext context,
      CdxExporter<SparkLineageGraph> exporter, TableWriter tableWriter) {
    super(context, exporter, tableWriter);
    this.context = context;
  }

  @Override
  public boolean extract(Collection<SparkLineageGraphShim> graphs) {
    long maxEndTimeStamp = this.maxFinishTime;
    for (SparkLineageGraphShim gShim : graphs) {
      SparkLineageGraph g = gShim.getSparkLineageGraph();
      processGraph(g);
      // Here publish runs before the tables are recorded, so a resource that fails to split throws
      // only after the graph has been sent.
      publish(g);
      writeTables(g);
      maxEndTimeStamp = Math.max(maxEndTimeStamp, g.getStartTimestamp().getMillis() +
          g.getDuration());
    }
    tableWriter.rollover();
    updateTimes(maxEndTimeStamp, Instant.now().getMillis());
    return true;
  }

  private void writeTables(SparkLineageGraph g) {
    for (SparkInput input: g.getInputs()) {
      if (input.getDataSourceType().equals(ServiceType.HIVE.name())) {
        // The resource is read as db.table, so sales.orders gives db sales and table orders. Any
        // parts after a second dot are dropped, and a resource with no dot throws
        // ArrayIndexOutOfBoundsException.
        String[] tokens = input.getResource().split("\\.");
        String dbName = tokens[0];
        String tableName = tokens[1];
        tableWriter.addTable(dbName, tableName);
      }
    }
    for (SparkOutput output: g.getOutputs()) {
      // Outputs are filtered and split the same way as inputs; non-Hive sources add no table.
      if (output.getDataSourceType().equals(ServiceType.HIVE.name())) {
        String[] tokens = output.getResource().split("\\.");
        String dbName = tokens[0];
        String tableName = tokens[1];
        tableWriter.addTable(dbName, tableName);
      }
    }
  }

  private void publish(SparkLineageGraph g) {
    try {
      // A serialization failure is logged at error level with toString, and the graph is still
      // sent.
      LOG.debug("Sending {}", context.getObjectMapper().writeValueAsString(g));
    } catch (JsonProcessingException e) {
      LOG.error("Error Sending {}", g.toString());
    }

    cdxExporter.send(g);
  }

  private void processGraph(SparkLineageGraph g) {
    QueryIdGenerator idGenerator = context.getQueryIdGenerator();
    String sourceId = context.getService().getCdxId();
    // generateSparkIds takes the application id first and the service id second; the resulting id
    // becomes both the cdx id and the operation id.
    String cdxId = idGenerator.generateSparkIds(g.getApplicationId(), sourceId);
    g.setCdxId(cdxId);
    g.setOperationId(cdxId);
    // The execution id comes from the YARN application id with an -Exec suffix, so it differs from
    // the operation id even when the two application ids match.
    g.setOperationExecutionId(idGenerator.generateSparkIds(g.getYarnApplicationId() + "-Exec", sourceId));
    g.setSourceId(sourceId);
    g.setExtractionTime(Instant.now());
  }
}
