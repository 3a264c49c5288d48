package com.wellerix.cdx.extractor.hive;

import java.util.List;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.MetaStoreUtils;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;

public class HiveExtractorHelperImpl extends AbstractHiveExtractorHelper implements HiveExtractorHelper {

  /**
   * Setup a metastore connection for use by extractor process.
   *
   * @param configMap connection configurations
   * @return Hive metastore client object
   * @throws MetaException if the client cannot be created
   */
  @Override
  public HiveMetaStoreClient setUpConnection(MapConfiguration configMap) throws MetaException {
    // Disable the metastore filter hook while creating the client
    String propName = HiveConf.ConfVars.METASTORE_FILTER_HOOK.varname;
    // The filter hook is removed from the caller's map only while the client is built. The finally
    // block puts the saved value back even if creation throws, so the map is left as it was.
    String origValue = configMap.getString(propName);
    configMap.clearProperty(propName);
    try {
      Configuration config = convertConfigMapToHadoopConfig(configMap);
      HiveConf conf = new HiveConf(config, HiveExtractor.class);
      return new HiveMetaStoreClient(conf, null);
    } finally {
      // Restore the original filter hook value
      configMap.setProperty(propName, origValue);
    }
  }

  /**
   * Reads the fields from the table's deserializer. Any failure, checked or not, is rethrown
   * unchecked with the original as its cause.
   */
  @Override
  @SuppressWarnings("deprecation")
  protected List<FieldSchema> getFields(Table table, Configuration conf) {
    try {
      return MetaStoreUtils.getFieldsFromDeserializer(table.getTableName(),
          MetaStoreUtils.getDeserializer(conf, table, true));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
