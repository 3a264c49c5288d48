/*
 * Builds an importer from a kind fixed at construction and a source type that maps to exactly one
 * stream name. The stream list is resolved before the kind is checked, so a source type without a
 * case fails even for NOOP. FILE passes the properties and that single-entry list to the bulk
 * importer, which requires exactly one stream.
 */
package com.wellerix.cdx.client;

import com.wellerix.cdx.client.impl.NullImporter;
import com.wellerix.cdx.client.impl.bulk.CdxBulkImporter;
import com.wellerix.cdx.extractor.model.DefaultStreams;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.NotImplementedException;

public class CdxImporterFactory {
  private final CdxImporterType type;

  public CdxImporterFactory(CdxImporterType type) {
    this.type = type;
  }

  /**
   * Kinds without a case throw NotImplementedException.
   */
  public CdxImporter newImporter(Properties props, CdxSourceType cdxSourceType) {
    List<String> streams = getStreams(cdxSourceType);
    switch(type) {
      case NOOP:
        return new NullImporter();
      case FILE:
        return new CdxBulkImporter(props, streams);
      default:
        throw new NotImplementedException("Unsupported importer type "+type.name());
    }
  }

  /**
   * CM_SNAPSHOT uses a literal name, while every other case takes its name from DefaultStreams.
   * The list always holds exactly one entry on return.
   */
  private List<String> getStreams(CdxSourceType cdxSourceType) {
    List<String> streams = Lists.newArrayList();
    switch (cdxSourceType) {
      case CDH5_YARN_JOBS:
        streams.add(DefaultStreams.YARN_JOBS);
        break;
      case CM_SNAPSHOT:
        streams.add("cm-snapshot");
        break;
      case CDH5_OOZIE_WORKFLOWS:
        streams.add(DefaultStreams.OOZIE_WORKFLOWS);
        break;
      case CDH5_HIVE_QUERY_LINEAGE:
        streams.add(DefaultStreams.HIVE_QUERY_LINEAGE);
        break;
      case CDH5_IMPALA_QUERY_LINEAGE:
        streams.add(DefaultStreams.IMPALA_QUERY_LINEAGE);
        break;
      case CDH5_HIVE_METASTORE:
        streams.add(DefaultStreams.HIVE_METASTORE);
        break;
      case CDH5_SPARK_LINEAGE:
        streams.add(DefaultStreams.SPARK_ON_YARN_LINEAGE);
        break;
      default:
        throw new IllegalArgumentException("Unknown source type " + cdxSourceType.name());
    }
    return streams;
  }
}
