/*
 * Jackson fills this immutable holder from one posted Spark lineage record through the annotated
 * constructor and ignores unknown fields. getSparkLineageGraph then copies its inputs and outputs,
 * field by field, into SparkInput and SparkOutput objects. Unlike LineageGraphShim there is no id
 * lookup, and the timestamp passes through unchanged. A missing inputs or outputs list gives an
 * empty list in the graph.
 */
package com.wellerix.cdx.extractor.model;

import com.wellerix.cdx.extractor.model.graph.SparkInput;
import com.wellerix.cdx.extractor.model.graph.SparkInputShim;
import com.wellerix.cdx.extractor.model.graph.SparkLineageGraph;
import com.wellerix.cdx.extractor.model.graph.SparkOutput;
import com.wellerix.cdx.extractor.model.graph.SparkOutputShim;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A Spark application's lineage as the Spark lineage listener posts it. The start timestamp is in
 * epoch milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SparkLineageGraphShim {
  /**
   * False when the JSON lacks it, since Jackson gives a missing boolean its default value.
   */
  private final boolean ended;
  private final String errorCode;
  /**
   * Passed on without conversion: 1500000000000 stays 1500000000000 ms.
   */
  private final long startTimestamp;
  private final long duration;
  private final String version;
  private final String applicationId;
  private final String yarnApplicationId;
  private final String user;
  private final List<SparkInputShim> inputs;
  private final List<SparkOutputShim> outputs;

  @JsonCreator
  public SparkLineageGraphShim(@JsonProperty("ended") boolean ended,
                               @JsonProperty("errorCode") String errorCode,
                               @JsonProperty("startTimestamp") long startTimestamp,
                               @JsonProperty("duration") long duration,
                               @JsonProperty("version") String version,
                               @JsonProperty("applicationId") String applicationId,
                               @JsonProperty("yarnApplicationId") String yarnApplicationId,
                               @JsonProperty("user") String user,
                               @JsonProperty("inputs") List<SparkInputShim> inputs,
                               @JsonProperty("outputs") List<SparkOutputShim> outputs) {
    this.ended = ended;
    this.errorCode = errorCode;
    this.startTimestamp = startTimestamp;
    this.duration = duration;
    this.version = version;
    this.applicationId = applicationId;
    this.yarnApplicationId = yarnApplicationId;
    this.user = user;
    this.inputs = inputs;
    this.outputs = outputs;
  }

  /**
   * Builds new input and output lists on every call, so the graph never shares those lists with
   * this shim; each field list is passed along exactly as its getter returns it.
   */
  public SparkLineageGraph getSparkLineageGraph() {
    List<SparkInput> graphInputs = Lists.newArrayList();
    if (inputs != null) {
      for (SparkInputShim in : inputs) {
        // Only inputs carry a data source format, and they name a source.
        graphInputs.add(new SparkInput(in.getDataSourceType(), in.getDataQuery(),
            in.getHiveMetastoreLocation(), in.getSource(), in.getFields(),
            in.getDataSourceFormat()));
      }
    }
    List<SparkOutput> graphOutputs = Lists.newArrayList();
    if (outputs != null) {
      for (SparkOutputShim out : outputs) {
        // Outputs take a destination in place of a source and carry no format.
        graphOutputs.add(new SparkOutput(out.getDataSourceType(), out.getDataQuery(),
            out.getHiveMetastoreLocation(), out.getDestination(), out.getFields()));
      }
    }
    // The argument order must match SparkLineageGraph's parameters; several are strings or longs
    // of the same type, so a swap would still compile.
    return new SparkLineageGraph(ended, errorCode, startTimestamp, duration, version,
        applicationId, yarnApplicationId, user, graphInputs, graphOutputs);
  }
}
