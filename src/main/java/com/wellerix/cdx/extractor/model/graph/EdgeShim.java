/*
 * Holds one lineage edge as read from JSON. Its source and target vertices are given as sets of
 * integer ids instead of Vertex objects, alongside the edge expression and its projection or
 * predicate kind. Values are stored as given, with no checks.
 */
package com.wellerix.cdx.extractor.model.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class EdgeShim {
  private Set<Integer> sourceIds;
  private Set<Integer> targetIds;
  private String expression;
  /**
   * Bound from the JSON key edgeType, not type as in Edge.
   */
  private Edge.Type type;

  @JsonCreator
  public EdgeShim(@JsonProperty("sources") Set<Integer> sourceIds,
                  @JsonProperty("targets") Set<Integer> targetIds,
                  @JsonProperty("expression") String expression,
                  @JsonProperty("edgeType") Edge.Type type) {
    this.sourceIds = sourceIds;
    this.targetIds = targetIds;
    this.expression = expression;
    this.type = type;
  }

  public Set<Integer> getSourceIds() {
    return sourceIds;
  }

  public Set<Integer> getTargetIds() {
    return targetIds;
  }

  public String getExpression() {
    return expression;
  }

  public Edge.Type getType() {
    return type;
  }
}
