/*
 * Describes one executed query as a lineage element: its text and hash, who ran it, when it
 * started and for how long, the job ids, and the list of data-flow edges between table and column
 * vertices. The JSON creator stores most values as given and turns the engine type text into an
 * EngineType. The query id is not read from JSON and is set afterwards through its setter.
 * Equality and hash code look only at the format version, query hash, query text and edges.
 */
package com.wellerix.cdx.extractor.model.graph;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.MetadataElement;
import com.wellerix.cdx.extractor.model.SchemaName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.joda.time.Instant;

@SchemaName("LineageGraph")
public class LineageGraph extends MetadataElement {
  private String version;
  /**
   * Null when the incoming engine text names neither known engine.
   */
  private EngineType engineType;
  private String queryHash;
  private String queryText;
  private Instant startTimestamp;
  private long duration;
  private String user;
  private List<Edge> edges;
  private List<String> jobIDs;
  /**
   * Left null by the constructor; only setQueryId fills it.
   */
  private String queryId;

  @JsonCreator
  public LineageGraph(@JsonProperty("version") String version,
                      @JsonProperty("engineType") String engineType,
                      @JsonProperty("queryHash") String queryHash,
                      @JsonProperty("queryText") String queryText,
                      @JsonProperty("startTimestamp") Instant startTimestamp,
                      @JsonProperty("duration") long duration,
                      @JsonProperty("user") String user,
                      @JsonProperty("edges") List<Edge> edges,
                      @JsonProperty("jobIDs") List<String> jobIDs) {
    this.version = version;
    this.queryHash = queryHash;
    this.queryText = queryText;
    this.startTimestamp = startTimestamp;
    this.duration = duration;
    this.user = user;
    this.edges = edges;
    this.jobIDs = jobIDs;
    // Matching ignores case, so "spark" or "Mr" are accepted. Any other text, including null,
    // leaves the engine type null, since equalsIgnoreCase returns false for a null argument.
    this.engineType = null;
    if (EngineType.MR.name().equalsIgnoreCase(engineType)) {
      this.engineType = EngineType.MR;
    } else if (EngineType.SPARK.name().equalsIgnoreCase(engineType)) {
      this.engineType = EngineType.SPARK;
    }
  }

  /**
   * A version string for the format of this object. This is different from entity version.
   */
  public String getVersion() {
    return version;
  }

  public EngineType getEngineType() {
    return engineType;
  }

  public String getQueryHash() {
    return queryHash;
  }

  public String getQueryText() {
    return queryText;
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

  public List<Edge> getEdges() {
    return edges;
  }

  public List<String> getJobIDs() {
    return jobIDs;
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LineageGraph that = (LineageGraph) o;
    // Engine type, start time, duration, user, job ids and query id take no part, so two runs of
    // the same query text and hash with the same edges compare equal.
    return com.google.common.base.Objects.equal(version, that.version) &&
           com.google.common.base.Objects.equal(queryHash, that.queryHash) &&
           com.google.common.base.Objects.equal(queryText, that.queryText) &&
           com.google.common.base.Objects.equal(edges, that.edges);
  }

  @Override
  public int hashCode() {
    return com.google.common.base.Objects.hashCode(version, queryHash, queryText, edges);
  }

  @Override
  public EntityType getEntityType() {
    return EntityType.OPERATION_EXECUTION;
  }

  public void setQueryId(String queryId) {
    this.queryId = queryId;
  }

  public String getQueryId() {
    return this.queryId;
  }
}
