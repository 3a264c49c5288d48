package com.wellerix.cdx.client;

/**
 * SourceTypes supported by the Cdx
 */
public enum CdxSourceType {
  /**
   * Every constant needs a case in CdxImporterFactory.getStreams, or it throws
   * IllegalArgumentException.
   */
  CM_SNAPSHOT,
  CDH5_YARN_JOBS,
  CDH5_OOZIE_WORKFLOWS,
  CDH5_HIVE_QUERY_LINEAGE,
  CDH5_IMPALA_QUERY_LINEAGE,
  CDH5_SPARK_LINEAGE,
  CDH5_HIVE_METASTORE, ;
}
