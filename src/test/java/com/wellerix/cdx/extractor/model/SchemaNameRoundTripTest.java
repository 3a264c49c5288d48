/*
 * Writes an HMetaStore, an HTable and a SparkLineageGraph with the exporter's gzip JsonWriter,
 * then reads the file back with the importer's JsonReader. Each record must come back in order as
 * the same class, the Spark graph must keep its single output, and the reader must then report no
 * further record.
 */
package com.wellerix.cdx.extractor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wellerix.cdx.client.impl.bulk.reader.JsonReader;
import com.wellerix.cdx.client.impl.bulk.store.CompressionType;
import com.wellerix.cdx.client.impl.bulk.store.writer.JsonWriter;
import com.wellerix.cdx.extractor.model.graph.SparkLineageGraph;
import com.wellerix.cdx.extractor.model.hive.HMetaStore;
import com.wellerix.cdx.extractor.model.hive.HTable;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Records written as the exporter writes them come back from the importer's reader as the same
 * classes, chosen by their schemaName, with their lineage outputs.
 */
public class SchemaNameRoundTripTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void testExportedRecordsReadBackAsSameClass() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(new JodaModule());
    // The graph is built by parsing JSON into SparkLineageGraphShim and unwrapping it, giving one
    // hive input and one hdfs output.
    SparkLineageGraph spark = mapper.readValue("{\"startTimestamp\":1000,\"applicationId\":\"a\","
        + "\"inputs\":[{\"dataSourceType\":\"hive\",\"source\":\"db.t1\"}],"
        + "\"outputs\":[{\"dataSourceType\":\"hdfs\",\"source\":\"/out\"}]}",
        SparkLineageGraphShim.class).getSparkLineageGraph();
    List<Entity> records = Arrays.asList(new HMetaStore(), new HTable("t1", "hms"), spark);

    File file = tmp.newFile();
    JsonWriter<Entity> writer = new JsonWriter<>(mapper, file, CompressionType.GZIP);
    for (Entity record : records) {
      writer.writeRecord(record);
    }
    writer.close();

    // This CompressionType comes from a different package than the writer's; both are GZIP.
    JsonReader reader = new JsonReader(file,
        com.wellerix.cdx.client.impl.bulk.CompressionType.GZIP);
    // After the loop, read holds the last record, the Spark graph, which the outputs check uses.
    Entity read = null;
    for (Entity record : records) {
      read = reader.readRecord().get();
      assertEquals(record.getClass(), read.getClass());
    }
    // The Spark outputs must survive the read-back too.
    assertEquals(1, ((SparkLineageGraph) read).getOutputs().size());
    // After three records, the reader returns an empty Optional.
    assertFalse(reader.readRecord().isPresent());
    reader.close();
  }
}
