package com.wellerix.cdx.extractor.model.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a node in the lineage graph.
 */

public class Vertex {
  public enum Type {TABLE, COLUMN}

  /**
   * A type is required: a null type makes the constructor's switch throw NullPointerException.
   */
  private final String vertexId;
  private final Type type;

  // Pattern for a table - format is <database>.<table>
  public final static Pattern TABLE_PATTERN = Pattern.compile("([^\\.]*?)\\.([^\\.]+?)");
  // Pattern for a column - format is <database>.<table>.<column>
  public final static Pattern COLUMN_PATTERN = Pattern.compile("([^\\.]*?)\\.([^\\.]*?)\\.([^\\.]+?)");

  /**
   * Built once per vertex. Each getter calls matches(), which matches the whole id. Example:
   * "db.tbl" as TABLE gives database "db" and table "tbl". "db.tbl.col" as COLUMN gives "db" and
   * "tbl". "tbl" alone has no dot and yields null for both, and ".tbl" gives an empty database
   * name.
   */
  private final Matcher vertexIdMatcher;

  @JsonCreator
  public Vertex(@JsonProperty("vertexId") String vertexId,
                @JsonProperty("type") Type type) {
    switch (type) {
      case TABLE:
        vertexIdMatcher = TABLE_PATTERN.matcher(vertexId);
        break;
      case COLUMN:
        vertexIdMatcher = COLUMN_PATTERN.matcher(vertexId);
        break;
      default:
        throw new IllegalStateException("Unrecognized vertex type: " + type);
    }
    this.vertexId = vertexId;
    this.type = type;
  }

  public String getVertexId() {
    return vertexId;
  }

  public Type getType() {
    return type;
  }

  /**
   * @return The database for this vertex. Null if the vertex id does not match the pattern for its type.
   */
  @JsonIgnore
  public String getDatabaseName() {
    if (!vertexIdMatcher.matches()) {
      return null;
    }
    return vertexIdMatcher.group(1);
  }

  /**
   * @return The table for this vertex. Null if the vertex id does not match the pattern for its type.
   */
  @JsonIgnore
  public String getTableName() {
    if (!vertexIdMatcher.matches()) {
      return null;
    }
    return vertexIdMatcher.group(2);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Vertex that = (Vertex) o;
    return com.google.common.base.Objects.equal(vertexId, that.vertexId) &&
           com.google.common.base.Objects.equal(type, that.type);
  }

  @Override
  public int hashCode() {
    return com.google.common.base.Objects.hashCode(vertexId, type);
  }

  @Override
  public String toString() {
    return vertexId;
  }
}
