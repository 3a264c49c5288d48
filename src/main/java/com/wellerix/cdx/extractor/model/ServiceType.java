package com.wellerix.cdx.extractor.model;

/**
 * Names equal the cluster manager's service type strings, so name() is compared with them. HMS is
 * the Hive metastore that a HIVE service brings; the cluster manager has no such type.
 */
public enum ServiceType {
  HDFS,
  HIVE,
  HIVE_ON_TEZ,
  HMS,
  IMPALA,
  OOZIE,
  SPARK_ON_YARN,
  SPARK2_ON_YARN,
  YARN
}
