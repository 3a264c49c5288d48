/*
 * Holds one vertex as read from JSON: an integer id, the textual vertex id and its table or column
 * kind, the last bound from the key vertexType. Values are stored as given, unchecked.
 */
package com.wellerix.cdx.extractor.model.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class VertexShim {
  private final Integer id;
  private final String vertexId;
  private final Vertex.Type type;

  @JsonCreator
  public VertexShim(@JsonProperty("id") Integer id,
                    @JsonProperty("vertexId") String vertexId,
                    @JsonProperty("vertexType") Vertex.Type type) {
    this.id = id;
    this.vertexId = vertexId;
    this.type = type;
  }

  public Integer getId() {
    return id;
  }

  public String getVertexId() {
    return vertexId;
  }

  public Vertex.Type getType() {
    return type;
  }
}
