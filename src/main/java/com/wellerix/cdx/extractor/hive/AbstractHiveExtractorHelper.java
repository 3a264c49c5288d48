/*
 * Shared base for metastore helpers that turns the extractor's MapConfiguration into a Hadoop
 * Configuration, opens a metastore client from it, and reads a table's data and partition columns.
 * Subclasses supply only getFields, the fallback used when a table's storage descriptor lists no
 * columns.
 */
package com.wellerix.cdx.extractor.hive;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHiveExtractorHelper implements HiveExtractorHelper {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractHiveExtractorHelper.class);

  /*
   * Sets up a connection to the Hive metastore with the configurations provided
   * in configMap; uses convertConfigMapToHadoopConfig for this purpose.
   */
  @Override
  public HiveMetaStoreClient setUpConnection(MapConfiguration configMap) throws MetaException {
    Configuration config = convertConfigMapToHadoopConfig(configMap);
    // HiveConf layers Hive settings over the converted Configuration; the null second argument
    // gives the client no hook loader.
    HiveConf conf = new HiveConf(config, HiveExtractor.class);
    return new HiveMetaStoreClient(conf, null);
  }

  /*
   * Builds a Configuration object from a MapConfiguration object.
   * This is an intermediate step between a MapConfiguration and a HiveConf
   * so that it can be used to set up the connection.
   */
  @Override
  public Configuration convertConfigMapToHadoopConfig(
      MapConfiguration configMap) {
    // A null map yields a null Configuration rather than an empty one.
    if (configMap == null) {
      return null;
    }
    Configuration config = new Configuration();
    // Collections become multi-valued entries through getStringArray; any other value is stored
    // through toString.
    for (Map.Entry<String, Object> entry : configMap.getMap().entrySet()) {
      if (isSingleValued(entry.getValue())) {
        config.set(entry.getKey(), entry.getValue().toString());
      } else {
        config.setStrings(entry.getKey(), configMap.getStringArray(entry.getKey()));
      }
    }
    return config;
  }

  private boolean isSingleValued(Object value) {
    // An array value fails this check with IllegalArgumentException instead of being stored.
    Preconditions.checkArgument(!value.getClass().isArray());
    if (value instanceof Collection) {
      return false;
    }
    return true;
  }

  @Override
  public List<FieldSchema> getColumns(Table table, MapConfiguration config) {
    // Columns in the storage descriptor win; only an empty list falls back to getFields, and any
    // exception there yields an empty list, so the table is still extracted with just its
    // partition columns.
    List<FieldSchema> cols = table.getSd().getCols();
    if (!cols.isEmpty()) {
      return cols;
    }

    try {
      Configuration conf = convertConfigMapToHadoopConfig(config);
      cols = getFields(table, conf);
      return cols;
    } catch (Exception ex) {
      LOG.warn("Error in initSerDe of table {}: ", table.getTableName(), ex);
      return Collections.emptyList();
    }
  }

  protected abstract List<FieldSchema> getFields(Table table, Configuration conf);

  @Override
  public List<FieldSchema> getPartitionColumns(Table table) {
    List<FieldSchema> partCols = table.getPartitionKeys();
    // A null key list becomes an empty list so callers can iterate and count without a null check.
    return partCols != null ? partCols : Collections.<FieldSchema>emptyList();
  }

}
