/*
 * Locates and loads configuration for HDP clusters from a root directory. Static helpers build the
 * etc/<component>/conf paths under that root. loadConfFromPath reads every .xml file under a
 * directory tree into a HadoopConfiguration, and loadConfFile parses a properties file such as
 * spark-defaults.conf into a map.
 */
package com.wellerix.cdx.extractor;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HdpConfigManager {
  private static final Logger LOG = LoggerFactory.getLogger(HdpConfigManager.class);

  private static final String SUFFIX_XML = ".xml";

  private static final String ETC_DIR = "etc";
  private static final String CONF_DIR = "conf";

  private static final String HADOOP_DIR = "hadoop";
  private static final String OOZIE_DIR = "oozie";
  private static final String SPARK2_DIR = "spark2";
  private static final String TEZ_DIR = "tez";

  /**
   * Joins with the platform separator, so on Unix "/data/hdp" gives "/data/hdp/etc/hadoop/conf". A
   * trailing separator on the root is kept, giving two in a row.
   */
  public static String generateHadoopConfPath(String confPath) {
    return confPath + File.separator + ETC_DIR + File.separator +
        HADOOP_DIR + File.separator + CONF_DIR;
  }

  public static String generateOozieConfPath(String confPath) {
    return confPath + File.separator + ETC_DIR + File.separator +
        OOZIE_DIR + File.separator + CONF_DIR;
  }

  public static String generateSpark2ConfPath(String confPath) {
    return confPath + File.separator + ETC_DIR + File.separator +
        SPARK2_DIR + File.separator + CONF_DIR;
  }

  public static String generateTezConfPath(String confPath) {
    return confPath + File.separator + ETC_DIR + File.separator +
        TEZ_DIR + File.separator + CONF_DIR;
  }

  /**
   * Example: on Unix "/data/hdp" gives "/data/hdp/etc/spark2/conf/spark-defaults.conf".
   */
  public static String generateSpark2DefaultsConfFile(String confPath) {
    return generateSpark2ConfPath(confPath) + File.separator + "spark-defaults.conf";
  }

  /**
   * Throws NullPointerException for a null directory or configuration, and
   * IllegalArgumentException when the path is missing or is not a directory.
   */
  public void loadConfFromPath(HadoopConfiguration conf, File inputDir) throws IOException {

    Preconditions.checkNotNull(inputDir);
    Preconditions.checkNotNull(conf);
    Preconditions.checkArgument(inputDir.exists(), "Input file %s doesn't exist.", inputDir.getAbsolutePath());
    Preconditions.checkArgument(inputDir.isDirectory(), "Input file %s is not a directory.", inputDir.getAbsolutePath());

    //Load the conf files from the directory except spark defaults
    loadConfFromPath(inputDir, conf);
  }

  public void loadConfFromPath(HadoopConfiguration conf, String inputDir) throws IOException {
    loadConfFromPath(conf, new File(inputDir));
  }

  /**
   * Throws the same precondition errors as loadConfFromPath when the directory is missing or is
   * not a directory.
   */
  public HadoopConfiguration generateConfFromPath(String inputDir) throws IOException {
    HadoopConfiguration conf = new HadoopConfiguration();
    loadConfFromPath(conf, new File(inputDir));
    return conf;
  }

  private void loadConfFromPath (File inputDir, HadoopConfiguration conf) throws IOException {
    // The true directory filter makes the listing recursive, so .xml files in subdirectories are
    // loaded too, and the suffix match is case-sensitive. Every file is loaded into the same
    // configuration, and each stream is closed even when loading fails.
    Collection<File> configFiles = FileUtils.listFiles(inputDir, FileFilterUtils.suffixFileFilter(SUFFIX_XML), FileFilterUtils.trueFileFilter());
    for (File configFile : configFiles) {
      try (InputStream is = new FileInputStream(configFile)) {
        conf.load(is);
      }
    }
  }

  /**
   * True only for a regular file, so a directory with that name or a missing path gives false.
   */
  public boolean isFilePresent(File inputDir, String fileName) {
    File destFile = new File(inputDir.getAbsolutePath() + File.separator + fileName);
    return destFile.isFile() && destFile.exists();
  }

  public boolean isFilePresent(String inputDir, String fileName) {
    File input = new File(inputDir);
    return isFilePresent(input, fileName);
  }

  /**
   * Reads the whole file into a map at once, and a missing file throws IOException.
   */
  public Map<String, String> loadConfFile(String fileName) throws IOException {
    try (Stream<String> input = Files.lines(Paths.get(fileName))) {
      // Each line is split once, at the first run of whitespace and/or '='. The first token is the
      // key, the rest is the value. "spark.master yarn", "a  b", "a\tb" and "a = b" all work. A
      // blank line adds the key "". A repeated key keeps its last
      // value.
      return input.map(s -> s.split("\\s*[\\s=]\\s*", 2))
        .collect(Collectors.toMap(a -> a.length >= 1 ? a[0] : "",
          a -> a.length >= 2 ? a[1] : "", (x1, x2) -> x2));
    }
  }
}
