/*
 * Holds one metastore database as a plain bean: the entity type is fixed to DATABASE, and the
 * getters and setters store and return the given path, parameter map and table-name list as they
 * are, null until set.
 */
package com.wellerix.cdx.extractor.model.hive;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.SchemaName;

import java.util.List;
import java.util.Map;

/**
 * A metastore database with the names of its tables.
 */
@SchemaName("HDatabase")
public class HDatabase extends HMetastoreEntity {
  private String fileSystemPath;
  private Map<String, String> params;
  private List<String> tableNames;

  public HDatabase() {
  }

  /**
   * Stores the identity as the cdx id and the service id as the source id through the inherited
   * setters; the path, parameters and table names stay null until set.
   */
  public HDatabase(String identity, String serviceId) {
    setCdxId(identity);
    setSourceId(serviceId);
  }

  @Override
  public EntityType getEntityType() {
    return EntityType.DATABASE;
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

  public List<String> getTableNames() {
    return tableNames;
  }

  public void setTableNames(List<String> tableNames) {
    this.tableNames = tableNames;
  }
}
