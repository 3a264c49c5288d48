/*
 * Models the metastore as a SOURCE entity whose database names are held in a list that the
 * accessors store and return by reference, null until set.
 */
package com.wellerix.cdx.extractor.model.hive;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.SchemaName;

import java.util.List;

/**
 * The metastore itself, with the names of its databases.
 */
@SchemaName("HMetastore")
public class HMetaStore extends HMetastoreEntity {
  private List<String> databases;

  @Override
  public EntityType getEntityType() {
    return EntityType.SOURCE;
  }

  public List<String> getDatabases() {
    return databases;
  }

  public void setDatabases(List<String> databases) {
    this.databases = databases;
  }
}
