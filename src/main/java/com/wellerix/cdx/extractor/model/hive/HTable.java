/*
 * Describes a metastore table with its owner, storage location, input and output formats,
 * compression flag, partition, clustering and sort columns, and serde details. Both constructors
 * fix the entity type to TABLE: one through the inherited setter, the other through the superclass
 * constructor that also takes identity and service id. Every other field is a plain bean property
 * stored and returned as given.
 */
package com.wellerix.cdx.extractor.model.hive;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.SchemaName;

import java.util.List;
import java.util.Map;

/**
 * A metastore table with its storage and partitioning.
 */
@SchemaName("HTable")
public class HTable extends NamedColumnSet {
  private String owner;
  private String fileSystemPath;
  private String inputFormat;
  private String outputFormat;
  /**
   * A primitive, so it reads false until set, whereas the string, list and map fields read null.
   */
  private boolean compressed;
  /**
   * Column names only; the three name lists are kept as given, so an empty list and null remain
   * different states for callers.
   */
  private List<String> partColNames;
  private List<String> clusteredByColNames;
  private List<String> sortByColNames;
  private String serdeName;
  private String serdeLibName;
  private Map<String, String> serdeProps;

  /**
   * Passes no identity or service id, so those are left to setters; only the type is fixed here.
   */
  public HTable() {
    setEntityType(EntityType.TABLE);
  }

  public HTable(String identity, String serviceId) {
    super(identity, serviceId, EntityType.TABLE);
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getFileSystemPath() {
    return fileSystemPath;
  }

  public void setFileSystemPath(String fileSystemPath) {
    this.fileSystemPath = fileSystemPath;
  }

  public String getInputFormat() {
    return inputFormat;
  }

  public void setInputFormat(String inputFormat) {
    this.inputFormat = inputFormat;
  }

  public String getOutputFormat() {
    return outputFormat;
  }

  public void setOutputFormat(String outputFormat) {
    this.outputFormat = outputFormat;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public void setCompressed(boolean compressed) {
    this.compressed = compressed;
  }

  public List<String> getPartColNames() {
    return partColNames;
  }

  public void setPartColNames(List<String> partColNames) {
    this.partColNames = partColNames;
  }

  public List<String> getClusteredByColNames() {
    return clusteredByColNames;
  }

  public void setClusteredByColNames(List<String> clusteredByColNames) {
    this.clusteredByColNames = clusteredByColNames;
  }

  public List<String> getSortByColNames() {
    return sortByColNames;
  }

  public void setSortByColNames(List<String> sortByColNames) {
    this.sortByColNames = sortByColNames;
  }

  public String getSerdeName() {
    return serdeName;
  }

  public void setSerdeName(String serdeName) {
    this.serdeName = serdeName;
  }

  public String getSerdeLibName() {
    return serdeLibName;
  }

  public void setSerdeLibName(String serdeLibName) {
    this.serdeLibName = serdeLibName;
  }

  public Map<String, String> getSerdeProps() {
    return serdeProps;
  }

  public void setSerdeProps(Map<String, String> serdeProps) {
    this.serdeProps = serdeProps;
  }
}
