package com.wellerix.cdx.extractor.hive.tez;

import java.io.IOException;

import org.apache.tez.dag.history.logging.proto.DatePartitionedLogger;
import org.apache.tez.dag.history.logging.proto.HistoryLoggerProtos;

/**
 * Scans the Tez dag_meta folder for manifest entries, resuming from the saved offset.
 */
public class DagManifesFileScanner extends ProtoFileScanner<HistoryLoggerProtos.ManifestEntryProto> {

  public DagManifesFileScanner(DatePartitionedLogger<HistoryLoggerProtos.ManifestEntryProto> manifestLogger) {
    super(manifestLogger);
  }

  public HistoryLoggerProtos.ManifestEntryProto getNext() throws IOException {
    return readNext();
  }
}
