/*
 * Builds identifiers for Hive entities by passing an ordered array of parts to the inherited
 * generateIdentity, so equal parts give equal ids.
 */
package com.wellerix.cdx.extractor.hive;

import com.wellerix.cdx.client.util.MD5IdGenerator;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.hive.HDatabase;
import com.wellerix.cdx.extractor.model.hive.HTable;

public class HiveIdGenerator extends MD5IdGenerator {

  public HiveIdGenerator() {
  }

  /**
   * Database, table and column names are upper-cased, so "Sales" and "SALES" produce the same
   * parts and therefore the same id.
   */
  public String generateDbIdentity(Service service, String dbName) {
    return generateIdentity(
        new String[] {service.getCdxId(), dbName.toUpperCase()});
  }

  public String generateTableIdentity(String sourceId, String dbName, String tableName) {
    return generateIdentity(new String[] {sourceId, dbName.toUpperCase(),
        tableName.toUpperCase()});
  }

  /**
   * Partition parts are passed as given, without upper-casing. Both overloads build identical
   * arrays when the entity names equal the string arguments.
   */
  public String generatePartitionIdentity(Service service,
                                          HDatabase hdb, HTable hTable, String name) {
    return generateIdentity(
        new String[] {service.getCdxId(), hdb.getName(), hTable.getName(), name});
  }

  public String generatePartitionIdentity(Service service,
                                          String dbName, String tableName, String name) {
    return generateIdentity(
        new String[]{service.getCdxId(), dbName, tableName, name});
  }

  public String generateColumnIdentity(String sourceId,
      String dbName, String tableName, String colName) {
    return generateIdentity(new String[] {sourceId, dbName.toUpperCase(),
        tableName.toUpperCase(), colName.toUpperCase()});
  }

  public String generateQueryPartIdentity(String sourceId, String query,
      int partNum) {
    return generateIdentity(new String[] {sourceId, query,
        Integer.toString(partNum)});
  }

  /**
   * Uses only the service's cdx id plus two fixed parts, so each service gets exactly one
   * metastore id.
   */
  public String generateHmsId(Service service) {
    return generateIdentity(new String[] {service.getCdxId(),
        "##", "HIVE_METASTORE"});
  }
}
