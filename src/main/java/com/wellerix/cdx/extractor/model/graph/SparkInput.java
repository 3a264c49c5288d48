/*
 * Binds a Spark job input read from JSON and passes it to SparkParticipant, whose constructor
 * checks and normalizes the data source type; the source value becomes the participant's resource.
 */
package com.wellerix.cdx.extractor.model.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public class SparkInput extends SparkParticipant {
  @JsonCreator
  public SparkInput(
      @JsonProperty("dataSourceType") String dataSourceType,
      @JsonProperty("dataQuery") String dataQuery,
      @JsonProperty("hiveMetastoreLocation") String hiveMetastoreLocation,
      @JsonProperty("source") String source,
      @JsonProperty("fields") Collection<String> fields,
      @JsonProperty("dataSourceFormat")String dataSourceFormat) {
    super(dataSourceType, dataQuery, hiveMetastoreLocation, source, fields);
  }
}
