/*
 * Binds a Spark job output read from JSON and passes it to SparkParticipant, which normalizes the
 * data source type; the destination value is stored as the participant's resource.
 */
package com.wellerix.cdx.extractor.model.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public class SparkOutput extends SparkParticipant {
  @JsonCreator
  public SparkOutput(
      @JsonProperty("dataSourceType") String dataSourceType,
      @JsonProperty("dataQuery") String dataQuery,
      @JsonProperty("hiveMetastoreLocation") String hiveMetastoreLocation,
      @JsonProperty("destination") String destination,
      @JsonProperty("fields") Collection<String> fields
     ) {
    super(dataSourceType, dataQuery, hiveMetastoreLocation, destination, fields);
  }
}
