/*
 * Builds a Hive metastore client from a configuration map and reads a table's columns through its
 * deserializer. setUpConnection turns the map into a Hadoop configuration using the inherited
 * converter, with the filter hook property absent during that step. getFields turns any failure
 * into an unchecked exception.
 */
package com.wellerix.cdx.extractor.hive;

import java.util.List;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.HiveMetaStoreUtils;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;

public class HiveExtractorHelperImpl extends AbstractHiveExtractorHelper
		implements HiveExtractorHelper {

	@Override
	public HiveMetaStoreClient setUpConnection(MapConfiguration configMap)
			throws MetaException {

		// The metastore filter hook is left out while connecting and restored afterwards
		String propName = HiveConf.ConfVars.METASTORE_FILTER_HOOK.varname;
		// Saved before clearing so the finally block can put the caller's value back.
		String origValue = configMap.getString(propName);
		configMap.clearProperty(propName);
		try {
			Configuration config = this
					.convertConfigMapToHadoopConfig(configMap);
			HiveConf conf = new HiveConf(config, HiveExtractor.class);

			return new HiveMetaStoreClient(conf, null);
		} finally {
			// Runs even when conversion or the client constructor throws, so the shared map gets
			// its entry back either way.
			configMap.setProperty(propName, origValue);
		}
	}

	@Override
	protected List<FieldSchema> getFields(Table table, Configuration conf) {
		try {
			// Columns are taken from the table's deserializer, not read directly from stored
			// schema.
			return HiveMetaStoreUtils.getFieldsFromDeserializer(
					table.getTableName(),
					HiveMetaStoreUtils.getDeserializer(conf, table, true));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
