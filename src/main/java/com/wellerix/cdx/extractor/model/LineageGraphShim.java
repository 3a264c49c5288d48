/*
 * Jackson builds this immutable holder from one lineage log record through the annotated
 * constructor and ignores unknown fields. getLineageGraph then turns it into a LineageGraph: it
 * indexes the vertices by their numeric id, resolves each edge's source and target ids against
 * that index, and converts the seconds timestamp to a Joda Instant. A missing vertex or edge list
 * gives an empty edge list, not an error.
 */
package com.wellerix.cdx.extractor.model;

import com.wellerix.cdx.extractor.model.graph.Edge;
import com.wellerix.cdx.extractor.model.graph.EdgeShim;
import com.wellerix.cdx.extractor.model.graph.LineageGraph;
import com.wellerix.cdx.extractor.model.graph.Vertex;
import com.wellerix.cdx.extractor.model.graph.VertexShim;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * A query's lineage as the Hive and Impala lineage logs write it: vertices with numeric ids and
 * edges that name those ids. The timestamp is in epoch seconds, the duration in milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LineageGraphShim {
  private final String version;
  private final String user;
  /**
   * Epoch seconds as read; converted to milliseconds only when the graph is built.
   */
  private final long timestamp;
  private final long duration;
  private final List<String> jobIds;
  private final String engine;
  private final String hash;
  private final String queryText;
  private final List<EdgeShim> edges;
  private final List<VertexShim> vertices;

  /**
   * With Jackson's default settings a missing timestamp or duration becomes 0, while missing
   * strings and lists stay null; getLineageGraph allows for null lists.
   */
  @JsonCreator
  public LineageGraphShim(@JsonProperty("version") String version,
                          @JsonProperty("user") String user,
                          @JsonProperty("timestamp") long timestamp,
                          @JsonProperty("duration") long duration,
                          @JsonProperty("jobIds") List<String> jobIds,
                          @JsonProperty("engine") String engine,
                          @JsonProperty("hash") String hash,
                          @JsonProperty("queryText") String queryText,
                          @JsonProperty("edges") List<EdgeShim> edges,
                          @JsonProperty("vertices") List<VertexShim> vertices) {
    this.version = version;
    this.user = user;
    this.timestamp = timestamp;
    this.duration = duration;
    this.jobIds = jobIds;
    this.engine = engine;
    this.hash = hash;
    this.queryText = queryText;
    this.edges = edges;
    this.vertices = vertices;
  }

  /**
   * Replaces the vertex ids of each edge with the vertices they name.
   */
  public LineageGraph getLineageGraph() {
    // If two vertices share a numeric id, the later one wins, because put replaces the earlier
    // entry.
    Map<Integer, Vertex> vertexById = Maps.newHashMap();
    if (vertices != null) {
      for (VertexShim v : vertices) {
        // Only the vertex's string id and type carry over; the numeric id serves only as the
        // lookup key.
        vertexById.put(v.getId(), new Vertex(v.getVertexId(), v.getType()));
      }
    }
    List<Edge> graphEdges = Lists.newArrayList();
    if (edges != null) {
      for (EdgeShim e : edges) {
        graphEdges.add(new Edge(toVertices(e.getSourceIds(), vertexById),
            toVertices(e.getTargetIds(), vertexById), e.getExpression(), e.getType()));
      }
    }
    // Seconds to milliseconds for Instant: a timestamp of 1500000000 becomes 1500000000000 ms.
    // jobIds is passed on as read and may be null.
    return new LineageGraph(version, engine, hash, queryText, new Instant(timestamp * 1000),
        duration, user, graphEdges, jobIds);
  }

  /**
   * Keeps the ids in their given order; a null collection yields an empty list.
   */
  private static List<Vertex> toVertices(Collection<Integer> ids, Map<Integer, Vertex> vertexById) {
    List<Vertex> result = Lists.newArrayList();
    if (ids != null) {
      for (Integer id : ids) {
        // An id with no matching vertex adds null rather than being skipped, so the list length
        // always equals the id count: ids [0, 5] with vertices 0 to 2 give [v0, null].
        result.add(vertexById.get(id));
      }
    }
    return result;
  }
}
