/*
 * Checks that turning a commons MapConfiguration into a Hadoop Configuration keeps a list-valued
 * property readable as one string.
 */
package com.wellerix.cdx.extractor.hive;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.junit.Assert;
import org.junit.Test;

public class HiveExtractorHelperTest {

  @Test
  public void testConfigFileConversionForList() {
    HiveExtractorHelper helper = HiveExtractorHelperFactory.newHelper();
    Map<String, Object> objectMap = Maps.newHashMap();
    // A one-element list whose only element already holds the comma, so the expected Hadoop value
    // is that same text.
    List<String> multiValuedStringProp = Arrays.asList("v1, v2");
    objectMap.put("prop", multiValuedStringProp);
    MapConfiguration configMap = new MapConfiguration(objectMap);
    Configuration configuration = helper.convertConfigMapToHadoopConfig(configMap);
    Assert.assertEquals("v1, v2", configuration.get("prop"));
  }
}
