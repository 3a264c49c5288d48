/*
 * Shared base for Spark inputs and outputs. It keeps where the data lives, the metastore location,
 * the fields and the query. It reduces the data source type to one of four upper-case names and
 * rejects anything else at construction.
 */
package com.wellerix.cdx.extractor.model.graph;

import com.wellerix.cdx.extractor.model.ServiceType;
import com.google.common.base.Preconditions;

import java.util.Collection;

public abstract class SparkParticipant  {
  // hdfs/s3/local/hive
  protected String dataSourceType;
  protected String hiveMetastoreLocation;
  protected String resource;
  protected Collection <String> fields;
  protected String dataQuery;

  private static final String S3 = "S3";
  private static final String LOCAL = "LOCAL";
  
  protected SparkParticipant(
      String dataSourceType,
      String dataQuery,
      String hiveMetastoreLocation,
      String resource,
      Collection <String> fields) {
    // A null type fails here with a NullPointerException before getSourceType would call
    // toUpperCase on it.
    Preconditions.checkNotNull(dataSourceType);
    this.dataSourceType = getSourceType(dataSourceType);

    this.hiveMetastoreLocation = hiveMetastoreLocation;
    this.fields = fields;
    this.resource = resource;
    this.dataQuery = dataQuery;
  }

  private static String getSourceType(String dataSourceType) {
    // Matching is case-insensitive: "hdfs" yields ServiceType.HDFS.name(), "s3" yields "S3", and
    // "parquet" throws IllegalArgumentException.
    switch (dataSourceType.toUpperCase()) {
      case "HIVE" : return ServiceType.HIVE.name();
      case "HDFS" : return ServiceType.HDFS.name();
      case "S3" :   return S3;
      case "LOCAL"  : return LOCAL;
      default: throw new IllegalArgumentException("Invalid dataSourceType: " + dataSourceType);
    }
    
  }

  public String getDataSourceType() {
    return dataSourceType;
  }

  public String getHiveMetastoreLocation() {
    return hiveMetastoreLocation;
  }

  public String getResource() {
    return resource;
  }

  public String getDataQuery() {
    return dataQuery;
  }

  public Collection<String> getFields() {
    return fields;
  }
}
