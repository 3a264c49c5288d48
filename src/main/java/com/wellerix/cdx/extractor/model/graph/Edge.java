package com.wellerix.cdx.extractor.model.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Generic edge based representation for a lineage graph.
 */
public class Edge {

  /**
   * Type of the edge - this views the lineage relationship as a representation of data-flow.
   */
  public enum Type {
    // this represents a projection like operation - such as select, union or a function call
    PROJECTION,
    // this represents a predicate - such as join condition or filter condition
    PREDICATE
  }

  /**
   * Selects which list getVertices reads: SOURCE reads sources, TARGET reads targets.
   */
  public enum Side {SOURCE, TARGET}

  private List<Vertex> sources;
  private List<Vertex> targets;
  private String expression;
  // represents edge type, projection (eg function call), predicate (join condition, filter condition) 
  private Type type;

  /**
   * Lists are stored as given, not copied; a null sources or targets list makes getAllVertices,
   * getVertices and toString throw NullPointerException.
   */
  @JsonCreator
  public Edge(@JsonProperty("sources") List<Vertex> sources,
              @JsonProperty("targets") List<Vertex> targets,
              @JsonProperty("expression") String expression,
              @JsonProperty("type") Type type) {
    this.sources = sources;
    this.targets = targets;
    this.expression = expression;
    this.type = type;
  }

  public List<Vertex> getSources() {
    return sources;
  }

  public List<Vertex> getTargets() {
    return targets;
  }

  public String getExpression() {
    return expression;
  }

  public Type getType() {
    return type;
  }

  /**
   * Get all the sources and targets.
   */
  public List<Vertex> getAllVertices() {
    List<Vertex> sourceVertices = getSources();
    List<Vertex> targetVertices = getTargets();
    // Sources come first, then targets, and a vertex on both sides appears twice. Example: 2
    // sources and 3 targets give a list of 5.
    List<Vertex> vertices = Lists.newArrayListWithExpectedSize(sourceVertices.size() + targetVertices.size());
    vertices.addAll(sourceVertices);
    vertices.addAll(targetVertices);
    return vertices;
  }

  /**
   * Get the vertices on the given side of the edge that are of the given type.
   */
  public List<Vertex> getVertices(Side side, Vertex.Type type) {
    List<Vertex> vertices = null;
    switch (side) {
      case SOURCE:
        vertices = getSources();
        break;
      case TARGET:
        vertices = getTargets();
        break;
      default:
        throw new IllegalStateException("Unrecognized edge side: " + side);
    }
    // Always a new list in the original order; no vertex of that type gives an empty list, never
    // null.
    List<Vertex> filteredVertices = Lists.newLinkedList();
    for (Vertex vertex : vertices) {
      // vertex.getType() cannot be null, because the Vertex constructor's switch throws on a null
      // type.
      if (vertex.getType().equals(type)) {
        filteredVertices.add(vertex);
      }
    }
    return filteredVertices;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Edge that = (Edge) o;
    // List comparison is order-sensitive, so the same vertices in another order make unequal
    // edges.
    return com.google.common.base.Objects.equal(sources, that.sources) &&
           com.google.common.base.Objects.equal(targets, that.targets) &&
           com.google.common.base.Objects.equal(expression, that.expression) &&
           com.google.common.base.Objects.equal(type, that.type);
  }

  @Override
  public int hashCode() {
    return com.google.common.base.Objects.hashCode(sources, targets, expression, type);
  }

  @Override
  public String toString() {
    return sources.toString() + " -> " + targets.toString();
  }
}
