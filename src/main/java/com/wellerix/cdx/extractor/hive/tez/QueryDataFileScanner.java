package com.wellerix.cdx.extractor.hive.tez;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.ql.hooks.proto.HiveHookEvents;
import org.apache.tez.dag.history.logging.proto.DatePartitionedLogger;

/**
 * Scans the Hive query_data folder for hook events, resuming from the saved offset, and tells
 * which file each event came from.
 */
public class QueryDataFileScanner extends ProtoFileScanner<HiveHookEvents.HiveHookEventProto> {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  public QueryDataFileScanner(DatePartitionedLogger<HiveHookEvents.HiveHookEventProto> queryDataLogger) {
    super(queryDataLogger);
  }

  public HiveHookEventWithFileInfo getNext() throws IOException {
    HiveHookEvents.HiveHookEventProto proto = readNext();
    return proto == null ? null : new HiveHookEventWithFileInfo(proto, getCurrentFilePath());
  }

  public static QueryDataOffset toQueryDataOffset(String json) {
    try {
      return MAPPER.readValue(json, QueryDataOffset.class);
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid scanner offset " + json, e);
    }
  }

  /**
   * A hook event and the full path of the file it was read from.
   */
  public static class HiveHookEventWithFileInfo {
    private final HiveHookEvents.HiveHookEventProto proto;
    private final String filePath;

    public HiveHookEventWithFileInfo(HiveHookEvents.HiveHookEventProto proto, String filePath) {
      this.proto = proto;
      this.filePath = filePath;
    }

    public HiveHookEvents.HiveHookEventProto getProto() {
      return proto;
    }

    public String getFilePath() {
      return filePath;
    }
  }

  /**
   * Scanner position: the date dir being scanned and, per file name in it, the position after the
   * last event read.
   */
  public static class QueryDataOffset {
    public int version = 1;
    public String scanDir;
    public Map<String, Long> offsets = new HashMap<>();

    String toJson() {
      try {
        return MAPPER.writeValueAsString(this);
      } catch (JsonProcessingException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
