package com.wellerix.cdx.extractor.hive;

import java.util.List;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;

/**
 * Gives extractors a metastore client and table column schemas through one interface.
 * Implementations are obtained from HiveExtractorHelperFactory.
 */
public interface HiveExtractorHelper {

  /**
   * Setup a metastore connection for use by extractor process.
   *
   * @param configMap connection configurations
   * @return Hive metastore client object
   * @throws MetaException if the client cannot be created
   */
  HiveMetaStoreClient setUpConnection(MapConfiguration configMap)
      throws MetaException;

  /**
   * Get column metadata for a Hive table.
   *
   * @param table metadata for table
   * @param configMap config map
   * @return columns included in the table
   */
  List<FieldSchema> getColumns(Table table, MapConfiguration configMap);

  /**
   * Get partition column metadata for a Hive table.
   *
   * @param table metadata for table
   * @return columns included in the partition
   */
  List<FieldSchema> getPartitionColumns(Table table);

  /**
   * Convert map config object to Hadoop Configuration object.
   *
   * @param configMap map config object
   * @return Hadoop Configuration object
   */
  Configuration convertConfigMapToHadoopConfig(MapConfiguration configMap);
}
