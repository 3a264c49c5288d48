/*
 * Carries a slice of one table's partitions for export, naming the table both by id and by
 * database and table name; offset and totalPartitions place the slice within the table's full
 * partition list, and the batch size is derived from the list it holds.
 */
package com.wellerix.cdx.extractor.model.hive;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.SchemaName;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * A run of consecutive partitions of one table, starting at offset among its totalPartitions.
 */
@SchemaName("HPartitionBatch")
public class HPartitionBatch extends HMetastoreEntity {
  private String tableId;
  private String databaseName;
  private String tableName;
  private int offset;
  private int totalPartitions;
  private List<HPartition> partitions;

  @Override
  public EntityType getEntityType() {
    return EntityType.PARTITION;
  }

  /**
   * Derived from the list rather than stored, and left out of the JSON form; it throws
   * NullPointerException if partitions was never set. Example: offset 200 with 50 partitions out
   * of 260 covers positions 200 to 249.
   */
  @JsonIgnore
  public int getBatchSize() {
    return partitions.size();
  }

  public String getTableId() {
    return tableId;
  }

  public void setTableId(String tableId) {
    this.tableId = tableId;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public int getTotalPartitions() {
    return totalPartitions;
  }

  public void setTotalPartitions(int totalPartitions) {
    this.totalPartitions = totalPartitions;
  }

  public List<HPartition> getPartitions() {
    return partitions;
  }

  public void setPartitions(List<HPartition> partitions) {
    this.partitions = partitions;
  }
}
