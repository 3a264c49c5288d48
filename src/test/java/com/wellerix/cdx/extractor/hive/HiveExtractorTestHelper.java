/*
 * Builds a fixed Hive metastore storage descriptor for extractor tests, with two columns whose
 * names start with the caller's prefix.
 */
package com.wellerix.cdx.extractor.hive;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Order;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;

class HiveExtractorTestHelper {
  // Generate a dummy SD
  static StorageDescriptor generateSD(String columnPrefix) {
    SerDeInfo serde = new SerDeInfo("serdeName", "serdeLib", null);

    List<FieldSchema> testTableCols = Lists.newArrayList();
    testTableCols.add(
        new FieldSchema(columnPrefix + "Col1", "int", "col_comment"));
    // The second column has a null comment, so tests get one commented and one uncommented column.
    testTableCols.add(new FieldSchema(columnPrefix + "Col2", "string", null));
    // The first column is also the single bucket and sort column; table parameters are left null.
    return new StorageDescriptor(testTableCols,
        "hdfs://hostname:8020/table_loc", "if", "of", true, 1, serde,
        ImmutableList.of(columnPrefix + "Col1"), ImmutableList.of(new Order(
            columnPrefix + "Col1", 1)), null);
  }
}
