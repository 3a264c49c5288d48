/*
 * Resolves MapReduce job settings from plain or commons-configuration maps, where the same setting
 * may sit under an old key, a newer key or a Pig key. The public key arrays feed the lookup
 * methods, which scan them in array order and stop at the first key present. The class keeps no
 * state and cannot be instantiated, so every call depends only on its arguments.
 */
package com.wellerix.cdx.extractor.yarn;

import com.google.common.base.Joiner;

import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.GlobPattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Key lists ordered by preference. The lookups below return the first key found, so earlier
 * entries win when a conf sets several.
 */
public final class MRUtils {

  public static final String[] DEFAULT_FS_CFG = {
            "fs.defaultFS",
        };

  /**
   * The Pig key is checked before both Hadoop input keys.
   */
  public static final String[] INPUT_DIR_CFG = {
          "pig.input.dirs",
          "mapred.input.dir",
          "mapreduce.input.fileinputformat.inputdir"
  };

  public static final String[] INPUT_FORMAT_CFG = {
            "mapred.input.format.class",
            "mapreduce.job.inputformat.class",
  };

  public static final String[] MAPPER_CFG = {
              "mapred.mapper.class",
              "mapreduce.map.class",
              "mapreduce.job.map.class",   
  };

  public static final String[] OUTPUT_DIR_CFG = {
          "mapred.output.dir",
          "mapreduce.output.fileoutputformat.outputdir",
  };

  public static final String[] OUTPUT_FORMAT_CFG = {
            "mapred.output.format.class",
            "mapreduce.job.outputformat.class",
  };

  /**
   * The map-output key class is only a fallback after the job output key in the mapred form, and
   * before the newer key.
   */
  public static final String[] OUTPUT_KEY_CFG = {
              "mapred.output.key.class",
              "mapred.mapoutput.key.class",
              "mapreduce.job.output.key.class",
  };

  public static final String[] OUTPUT_VALUE_CFG = {
            "mapred.output.value.class",
            "mapred.mapoutput.value.class",
            "mapreduce.job.output.value.class",
  };
  public static final String[] REDUCER_CFG = {
    "mapred.reducer.class",
    "mapreduce.reduce.class",
    "mapreduce.job.reduce.class",
  };

  public static final String[] WORKING_DIR_CFG = {
                  "mapred.working.dir",
                  "mapreduce.job.working.dir"
  };

  public static final String[] JOB_NAME_CFG = {
                  "mapred.job.name",
                  "mapreduce.job.name",
                  
  };
  
  public static final String[] JOB_CUSTOM_LINEAGE = {
            "mapreduce.custom.lineage"
};

  private static final Logger LOG = LoggerFactory.getLogger(MRUtils.class);

  /**
   * A key mapped to null counts as absent and the next key is tried. Returns null if no key has a
   * value.
   */
  public static String getConfValue(Map<String, String> conf, String[] keys) {
    // An empty key array skips the loop and yields null.
    for (String key : keys) {
      String value = conf.get(key);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * Stops at the first key present, even if its array is empty.
   */
  public static String[] getStringArray(MapConfiguration conf, String[] keys) {
    for (String key : keys) {
      // Presence is tested with containsKey, so a key set to an empty value still ends the search.
      if (conf.containsKey(key)) {
        return conf.getStringArray(key);
      }
    }
    return null;
  }
  
  public static String[] getInputDirs(MapConfiguration conf) {
    for (String key : INPUT_DIR_CFG) {
      if (conf.containsKey(key)) {
        String[] values = conf.getStringArray(key);
        // Rejoining the parts rebuilds the whole setting so the glob check sees the original text.
        String unParsedValue = Joiner.on(',').join(values);
        GlobPattern pattern = new GlobPattern(unParsedValue);
        if (pattern.hasWildcard()) {
          return new String[]{unParsedValue};
        }
        // Without wildcards the parts come back separately, one per path.
        return values;
      }
    }
    return null;
  }
  
  /**
   * Multi-valued keys come back as one comma-joined string.
   */
  public static String getJsonValue(MapConfiguration conf, String key) {
    // Unlike the array lookups, only the given key is read; no fallback keys are tried.
    return StringUtils.join(conf.getStringArray(key), ",");
  }


  private MRUtils() {
  }

}
