/*
 * Models one table partition as a bean whose entity type is always PARTITION; the two-argument
 * constructor fills identity and service id, and the remaining fields are set one by one through
 * setters that keep the given values as they are.
 */
package com.wellerix.cdx.extractor.model.hive;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.SchemaName;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * One partition of a table; name is the partition name, e.g. col=value.
 */
@SchemaName("HPartition")
public class HPartition extends HMetastoreEntity {
  private List<String> colValues;
  /**
   * Both times are Joda Instants and stay null until set, so callers must handle a partition with
   * no known creation or access time.
   */
  private Instant created;
  private Instant lastAccessed;
  private String fileSystemPath;
  private Map<String, String> params;

  public HPartition() {
  }

  /**
   * The no-argument form sets neither id; this one stores the identity as the cdx id and the
   * service id as the source id, and neither is checked for null.
   */
  public HPartition(String identity, String serviceId) {
    setCdxId(identity);
    setSourceId(serviceId);
  }

  @Override
  public EntityType getEntityType() {
    return EntityType.PARTITION;
  }

  public List<String> getColValues() {
    return colValues;
  }

  public void setColValues(List<String> colValues) {
    this.colValues = colValues;
  }

  public Instant getCreated() {
    return created;
  }

  public void setCreated(Instant created) {
    this.created = created;
  }

  public Instant getLastAccessed() {
    return lastAccessed;
  }

  public void setLastAccessed(Instant lastAccessed) {
    this.lastAccessed = lastAccessed;
  }

  public String getFileSystemPath() {
    return fileSystemPath;
  }

  public void setFileSystemPath(String fileSystemPath) {
    this.fileSystemPath = fileSystemPath;
  }

  public Map<String, String> getParams() {
    return params;
  }

  public void setParams(Map<String, String> params) {
    this.params = params;
  }
}
