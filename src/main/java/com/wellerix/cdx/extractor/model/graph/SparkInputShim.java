/*
 * Holds a Spark input description as plain values, including its data source format. It keeps the
 * data source type text exactly as given rather than checking or normalizing it the way
 * SparkParticipant does.
 */
package com.wellerix.cdx.extractor.model.graph;

import com.wellerix.cdx.extractor.util.Utils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;

public class SparkInputShim {
  private String dataSourceType;
  private String dataSourceFormat;
  private String dataQuery;
  private String hiveMetastoreLocation;
  private String source;
  private Collection<String> fields;

  /**
   * Parameter order differs from SparkInput: the format comes third here, before the metastore
   * location, so positional callers must follow this order.
   */
  public SparkInputShim(
      @JsonProperty("dataSourceType") String dataSourceType,
      @JsonProperty("dataQuery") String dataQuery,
      @JsonProperty("dataSourceFormat")String dataSourceFormat,
      @JsonProperty("hiveMetastoreLocation") String hiveMetastoreLocation,
      @JsonProperty("source") String source,
      @JsonProperty("fields") List<String> fields) {
    this.dataSourceFormat = dataSourceFormat;
    this.dataSourceType = dataSourceType;
    this.hiveMetastoreLocation = hiveMetastoreLocation;
    this.source = source;
    this.dataQuery = dataQuery;

    // Fields go through the shared Utils helper rather than being stored directly like the other
    // values.
    this.fields = Utils.nullToEmptyCollection(fields);
  }

  public String getDataQuery() {
    return dataQuery;
  }

  public String getDataSourceType() {
    return dataSourceType;
  }

  public String getDataSourceFormat() {
    return dataSourceFormat;
  }


  public String getHiveMetastoreLocation() {
    return hiveMetastoreLocation;
  }

  public String getSource() {
    return source;
  }

  public Collection<String> getFields() {
    return fields;
  }
}
