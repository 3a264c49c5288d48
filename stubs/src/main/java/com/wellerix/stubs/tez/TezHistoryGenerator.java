// Stands in for the writers of a Hive-on-Tez history folder: a Tez AM's ProtoHistoryLoggingService
// (app_data, dag_data, dag_meta) and HiveServer2's proto logging hook (query_data). It writes with
// their own classes (TezProtoLoggers, DatePartitionedLogger, ProtoMessageWriter) into
// date=<UTC today> dirs under the given proto base dir, on Hadoop's local file system.
package com.wellerix.stubs.tez;

import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.hive.ql.hooks.proto.HiveHookEvents.HiveHookEventProto;
import org.apache.hadoop.hive.ql.hooks.proto.HiveHookEvents.MapFieldEntry;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.util.SystemClock;
import org.apache.tez.dag.history.logging.proto.DatePartitionedLogger;
import org.apache.tez.dag.history.logging.proto.HistoryLoggerProtos.HistoryEventProto;
import org.apache.tez.dag.history.logging.proto.HistoryLoggerProtos.ManifestEntryProto;
import org.apache.tez.dag.history.logging.proto.ProtoMessageWriter;
import org.apache.tez.dag.history.logging.proto.TezProtoLoggers;
import org.apache.tez.dag.records.TezDAGID;

/**
 * Usage:
 * <pre>
 *   TezHistoryGenerator BASE_DIR app [DAGS]              one finished Tez application with DAGS dags (1)
 *   TezHistoryGenerator BASE_DIR query [SECONDS [TEXT]]  one Hive query; QUERY_COMPLETED is appended to
 *                                                        the same file SECONDS (0) after QUERY_SUBMITTED
 * </pre>
 */
public class TezHistoryGenerator {

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: TezHistoryGenerator BASE_DIR app [DAGS] | BASE_DIR query [SECONDS [TEXT]]");
      System.exit(1);
    }
    Configuration conf = conf(args[0]);
    if (args[1].equals("app")) {
      System.out.println(addApplication(conf, args.length > 2 ? Integer.parseInt(args[2]) : 1));
    } else {
      long seconds = args.length > 2 ? Long.parseLong(args[2]) : 0;
      addQuery(conf, args.length > 3 ? args[3] : "select 1", queryId -> {
        System.out.println(queryId);
        Thread.sleep(seconds * 1000);
      });
    }
  }

  public static Configuration conf(String baseDir) {
    Configuration conf = new Configuration();
    conf.set("fs.defaultFS", "file:///");
    // the raw local file system honours hflush, so a query's file grows while it is open, as on HDFS
    conf.set("fs.file.impl", RawLocalFileSystem.class.getName());
    conf.setBoolean("fs.file.impl.disable.cache", true);
    conf.set("tez.history.logging.proto-base-dir", new Path(baseDir).toUri().getPath());
    return conf;
  }

  public static String addApplication(Configuration conf, int dags) throws Exception {
    TezProtoLoggers loggers = new TezProtoLoggers();
    loggers.setup(conf, SystemClock.getInstance());
    long now = System.currentTimeMillis();
    ApplicationId appId = ApplicationId.newInstance(now, 1);
    ApplicationAttemptId attemptId = ApplicationAttemptId.newInstance(appId, 1);
    String user = System.getProperty("user.name");

    ProtoMessageWriter<HistoryEventProto> appWriter = loggers.getAppEventsLogger().getWriter(attemptId.toString());
    long appLaunchedOffset = appWriter.getOffset();
    appWriter.writeProto(event("APP_LAUNCHED", now, appId, attemptId, null, user));
    appWriter.hflush();
    ProtoMessageWriter<ManifestEntryProto> manifestWriter =
        loggers.getManifestEventsLogger().getWriter(attemptId.toString());
    for (int i = 1; i <= dags; i++) {
      TezDAGID dagId = TezDAGID.getInstance(appId, i);
      ProtoMessageWriter<HistoryEventProto> dagWriter =
          loggers.getDagEventsLogger().getWriter(dagId + "_" + attemptId.getAttemptId());
      long submittedOffset = dagWriter.getOffset();
      // A DAG's file gets only these two events, without the DAG_INITIALIZED, DAG_STARTED, vertex,
      // task and attempt events a Tez AM writes between them.
      dagWriter.writeProto(event("DAG_SUBMITTED", now + i, appId, attemptId, dagId, user));
      long finishedOffset = dagWriter.getOffset();
      dagWriter.writeProto(event("DAG_FINISHED", now + i + 1, appId, attemptId, dagId, user));
      dagWriter.close();
      manifestWriter.writeProto(ManifestEntryProto.newBuilder()
          .setDagId(dagId.toString())
          .setAppId(appId.toString())
          .setDagSubmittedEventOffset(submittedOffset)
          .setDagFinishedEventOffset(finishedOffset)
          .setDagFilePath(dagWriter.getPath().toString())
          .setAppFilePath(appWriter.getPath().toString())
          .setAppLaunchedEventOffset(appLaunchedOffset)
          .setWriteTime(System.currentTimeMillis())
          .build());
    }
    manifestWriter.close();
    appWriter.writeProto(event("APP_FINISHED", System.currentTimeMillis(), appId, attemptId, null, user));
    appWriter.close();
    return appId.toString();
  }

  private static HistoryEventProto event(String type, long time, ApplicationId appId, ApplicationAttemptId attemptId,
      TezDAGID dagId, String user) {
    HistoryEventProto.Builder event = HistoryEventProto.newBuilder().setEventType(type).setEventTime(time)
        .setAppId(appId.toString()).setAppAttemptId(attemptId.toString()).setUser(user);
    if (dagId != null) {
      event.setDagId(dagId.toString());
    }
    return event.build();
  }

  /** What to do between a query's two events. */
  public interface BeforeCompletion {
    void run(String queryId) throws Exception;
  }

  /**
   * Writes QUERY_SUBMITTED, flushes it, calls beforeCompletion with the query id, then appends
   * QUERY_COMPLETED to the same file.
   */
  public static String addQuery(Configuration conf, String text, BeforeCompletion beforeCompletion)
      throws Exception {
    DatePartitionedLogger<HiveHookEventProto> logger = new DatePartitionedLogger<>(HiveHookEventProto.PARSER,
        new Path(conf.get("tez.history.logging.proto-base-dir"), "query_data"), conf, SystemClock.getInstance());
    String queryId = "hive_" + System.currentTimeMillis() + "_" + UUID.randomUUID();
    ProtoMessageWriter<HiveHookEventProto> writer = logger.getWriter("hive_" + UUID.randomUUID());
    writer.writeProto(queryEvent("QUERY_SUBMITTED", queryId, "QUERY", text));
    writer.hflush();
    beforeCompletion.run(queryId);
    writer.writeProto(queryEvent("QUERY_COMPLETED", queryId, "STATUS", "true"));
    writer.close();
    return queryId;
  }

  private static HiveHookEventProto queryEvent(String type, String queryId, String key, String value) {
    String user = System.getProperty("user.name");
    // Each event holds a single otherInfo entry; HiveServer2's hook adds more, such as the query's
    // configuration and performance times.
    return HiveHookEventProto.newBuilder().setEventType(type).setHiveQueryId(queryId)
        .setTimestamp(System.currentTimeMillis()).setExecutionMode("TEZ").setUser(user).setRequestUser(user)
        .setQueue("default").setOperationId(UUID.randomUUID().toString())
        .addOtherInfo(MapFieldEntry.newBuilder().setKey(key).setValue(value)).build();
  }
}
