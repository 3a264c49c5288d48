/*
 * Describes one Spark application run as a lineage element: whether it ended, its error code,
 * start time and duration, application ids, user, and the input and output data it read and wrote.
 * Most values come from the JSON creator and are final. The operation and operation execution ids
 * start null and are filled through their setters once known. The end time is derived from the
 * start and duration, and toString prints the ids and timing together with the inherited id and
 * name.
 */
package com.wellerix.cdx.extractor.model.graph;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.MetadataElement;
import com.wellerix.cdx.extractor.model.SchemaName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.joda.time.Instant;

@SchemaName("SparkLineageGraph")
public class SparkLineageGraph extends MetadataElement {
  private final boolean ended;
  private final String version;
  private final String applicationId;
  private final String yarnApplicationId;
  private final String user;
  private final Instant startTimestamp;
  private final long duration;
  private final String errorCode;
  /**
   * Inputs and outputs are stored as given and are not final; a missing JSON list leaves them
   * null.
   */
  private Collection<SparkInput> inputs;
  private Collection<SparkOutput> outputs;
  private String operationId;
  private String operationExecutionId;

  @JsonCreator
  public SparkLineageGraph(
      @JsonProperty("ended") boolean ended,
      @JsonProperty("errorCode") String errorCode,
      @JsonProperty("startTimestamp") long startTimestamp,
      @JsonProperty("duration") long duration,
      @JsonProperty("version") String version,
      @JsonProperty("applicationId") String applicationId,
      @JsonProperty("yarnApplicationId") String yarnApplicationId,
      @JsonProperty("user") String user,
      @JsonProperty("inputs") Collection<SparkInput> inputs,
      @JsonProperty("ouputs") Collection<SparkOutput> outputs) {
    this.ended = ended;
    this.version = version;
    this.user = user;
    // JSON carries the start as epoch milliseconds, wrapped here in a Joda Instant; a missing
    // value binds as 0, giving the epoch itself.
    this.startTimestamp = new Instant(startTimestamp);
    this.duration = duration;
    this.applicationId = applicationId;
    this.yarnApplicationId = yarnApplicationId;
    this.errorCode = errorCode;
    this.inputs = inputs;
    this.outputs = outputs;
    // Not part of the JSON input; set later through setOperationId and setOperationExecutionId.
    this.operationId = null;
    this.operationExecutionId = null;
  }

  @Override
  public EntityType getEntityType() {
    return EntityType.OPERATION_EXECUTION;
  }

  public boolean isEnded() {
    return ended;
  }

  public String getErrorCode() { return errorCode; }

  /**
   * A version string for the format of this object. This is different from entity version.
   */
  public String getVersion() {
    return version;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public long getOperationEndTime() {
    // Treats the duration as milliseconds since it is added to the start's milliseconds, e.g. a
    // start of 1000 and a duration of 250 give an end time of 1250.
    return getStartTimestamp().getMillis() + getDuration();
  }

  public Collection<SparkInput> getInputs() {
    return inputs;
  }

  public Collection<SparkOutput> getOutputs() {
    return outputs;
  }

  public Instant getStartTimestamp() {
    return startTimestamp;
  }

  public long getDuration() {
    return duration;
  }

  public String getUser() {
    return user;
  }

  public String getYarnApplicationId() {
    return yarnApplicationId;
  }

  public void setOperationId(String operationId) {
    this.operationId = operationId;
  }

  public void setOperationExecutionId(String operationExecutionId) {
    this.operationExecutionId = operationExecutionId;
  }

  public String getOperationId() {
    return operationId;
  }

  public String getOperationExecutionId() {
    return operationExecutionId;
  }

  @Override
  public String toString() {
    // The start timestamp is printed as raw epoch milliseconds, not as a formatted date.
    return String.format("Cdx Id: %s, Cdx Name: %s, Applicaiton Id: %s, Yarn application Id: %s, Operation Id: %s, " +
            "Operation Exe Id: %s, Start timestamp: %d, duration: %d, ended: %b, user: %s, version: %s",
        getCdxId(), getName(), applicationId, yarnApplicationId, operationId, operationExecutionId, startTimestamp.getMillis(), duration, ended, user, version);
  }
}
