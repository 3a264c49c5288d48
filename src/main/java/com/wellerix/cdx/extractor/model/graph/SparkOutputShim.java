/*
 * Holds a Spark output description as plain values, including its data source format. It keeps the
 * data source type text as given with no checks.
 */
package com.wellerix.cdx.extractor.model.graph;

import com.wellerix.cdx.extractor.util.Utils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;

public class SparkOutputShim {
  private String dataSourceType;
  private String dataQuery;
  private String dataSourceFormat;
  private String hiveMetastoreLocation;
  private String destination;
  private Collection<String> fields;

  public SparkOutputShim(
      @JsonProperty("dataSourceType") String dataSourceType,
      @JsonProperty("dataQuery") String dataQuery,
      @JsonProperty("dataSourceFormat")String dataSourceFormat,
      @JsonProperty("hiveMetastoreLocation") String hiveMetastoreLocation,
      @JsonProperty("source") String destination,
      @JsonProperty("fields") List<String> fields
      ) {
    this.dataSourceFormat = dataSourceFormat;
    this.dataSourceType = dataSourceType;
    this.dataQuery = dataQuery;
    this.hiveMetastoreLocation = hiveMetastoreLocation;
    this.destination = destination;
    // Fields pass through the shared Utils helper, while every other value is stored as received.
    this.fields = Utils.nullToEmptyCollection(fields);
  }

  public String getDataSourceFormat() {
    return dataSourceFormat;
  }

  public String getDataQuery() {
    return dataQuery;
  }

  public String getDataSourceType() {
    return dataSourceType;
  }

  public String getHiveMetastoreLocation() {
    return hiveMetastoreLocation;
  }

  public String getDestination() {
    return destination;
  }

  public Collection<String> getFields() {
    return fields;
  }
}
