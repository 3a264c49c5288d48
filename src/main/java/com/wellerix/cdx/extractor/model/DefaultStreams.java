/*
 * Holds the stream-name constants and exposes all seventeen as one immutable set, so callers can
 * test or walk the default streams without listing them again. Each name is a plain string
 * constant, so it can also be used on its own wherever a single stream is meant.
 */
package com.wellerix.cdx.extractor.model;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Names of the streams the extractors export to. The values end up in file names, S3 keys and
 * property names, so they hold no '/'; they must stay distinct.
 */
public class DefaultStreams {
  public static final String CM_SNAPSHOT = "cm-snapshot";
  /**
   * Unlike the others this value begins with an upper-case letter, and set lookups compare strings
   * case-sensitively, so it must be matched exactly as written.
   */
  public static final String SDX_DETAILS = "Sdx-details";
  public static final String HIVE_APPS = "hive-apps";
  public static final String HIVE_LLAP_APPS = "hive-llap-apps";
  public static final String HIVE_METASTORE = "hive-metastore";
  public static final String HIVE_QUERY_AUDITS = "hive-query-audits";
  public static final String HIVE_QUERY_LINEAGE = "hive-query-lineage";
  public static final String HIVE_TEZ_APPS = "hive-tez-apps";
  public static final String IMPALA_QUERY_LINEAGE = "impala-query-lineage";
  public static final String IMPALA_QUERY_PROFILE = "impala-query-profile";
  public static final String OOZIE_WORKFLOWS = "oozie-workflows";
  public static final String SPARK2_EVENT_LOG = "spark2-event-log";
  public static final String SPARK_EVENT_LOG = "spark-event-log";
  public static final String SPARK_ON_YARN_LINEAGE = "spark-on-yarn-lineage";
  public static final String YARN_APPS = "yarn-apps";
  public static final String YARN_JHIST = "yarn-jhist";
  public static final String YARN_JOBS = "yarn-jobs";

  /**
   * A constant joins the defaults only if it is also listed here; ImmutableSet.of keeps this order
   * when iterated and quietly drops a name listed twice.
   */
  private static final Set<String> DEFAULT_STREAMS = ImmutableSet.of(CM_SNAPSHOT, SDX_DETAILS,
      HIVE_APPS, HIVE_LLAP_APPS, HIVE_METASTORE, HIVE_QUERY_AUDITS, HIVE_QUERY_LINEAGE,
      HIVE_TEZ_APPS, IMPALA_QUERY_LINEAGE, IMPALA_QUERY_PROFILE, OOZIE_WORKFLOWS,
      SPARK2_EVENT_LOG, SPARK_EVENT_LOG, SPARK_ON_YARN_LINEAGE, YARN_APPS, YARN_JHIST, YARN_JOBS);

  /**
   * Private constructor: the class is used only through its static members.
   */
  private DefaultStreams() {
  }

  /**
   * Returns the one shared set, not a copy; any add or remove on it throws
   * UnsupportedOperationException.
   */
  public static Set<String> getDefaultStreams() {
    return DEFAULT_STREAMS;
  }
}
