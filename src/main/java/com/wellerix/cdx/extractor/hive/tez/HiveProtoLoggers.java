/*
 * Builds date-partitioned writers for Hive hook event protos under a "query_data" subdirectory of
 * the configured proto base dir. HivePoller uses the shared local file system instance to write
 * collected events to local files before compressing and sending them.
 */
package com.wellerix.cdx.extractor.hive.tez;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.hooks.proto.HiveHookEvents;
import org.apache.hadoop.yarn.util.Clock;
import org.apache.hadoop.yarn.util.SystemClock;
import org.apache.tez.dag.api.TezConfiguration;
import org.apache.tez.dag.history.logging.proto.DatePartitionedLogger;

public class HiveProtoLoggers {
  private DatePartitionedLogger<HiveHookEvents.HiveHookEventProto> queryEventsLogger;
  
  /**
   * Shared by every caller of getLoggersForLocalFS once it is first built.
   */
  private static HiveProtoLoggers hiveProtoLoggers; // Cache
  
  /**
   * Returns false and leaves queryEventsLogger null when the proto base dir is unset. Otherwise
   * events are stored under base dir plus "query_data", using the given clock.
   */
  public boolean setup(Configuration conf, Clock clock) throws IOException {
    String logDir = conf.get("tez.history.logging.proto-base-dir");
    if (logDir == null) {
      return false;
    }
    
    queryEventsLogger = new DatePartitionedLogger<>(
            HiveHookEvents.HiveHookEventProto.PARSER,
            new Path(logDir, "query_data"),
            conf,
            clock);

    return true;
  }
  
  public DatePartitionedLogger<HiveHookEvents.HiveHookEventProto> getQueryEventsLogger() {
    return queryEventsLogger;
  }
  
  /**
   * Synchronized, so concurrent first calls build only one instance. It is configured for the
   * local file system under /tmp/tez-work, so setup sees a base dir and creates the logger.
   * HivePoller passes absolute local paths to getWriter.
   */
  static synchronized HiveProtoLoggers getLoggersForLocalFS() throws IOException {
    if (hiveProtoLoggers == null) {
      HiveProtoLoggers tmpLogger = new HiveProtoLoggers();
      TezConfiguration tezConf = new TezConfiguration();
      tezConf.set("fs.defaultFS", "file:///");
      tezConf.set("tez.history.logging.proto-base-dir", "/tmp/tez-work");
      tmpLogger.setup(tezConf, SystemClock.getInstance());
      hiveProtoLoggers = tmpLogger;
    }
    
    return hiveProtoLoggers;
  }
}
