/*
 * Buffers the records of one stream in a record store and ships them on a schedule. The
 * constructor builds the store from config and registers each configured uploader (Databus, S3,
 * local filesystem) as a store subscriber. It then starts a single daemon thread that calls
 * store.export at a fixed rate. send hands each record to store.persist, and flush runs an export
 * on the caller's thread. close stops the scheduler, closes the store and then flushes. Stores for
 * the same stream and service name share one ReentrantLock from a static map, and the stores take
 * that lock around export.
 */
package com.wellerix.cdx.client.impl.bulk;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.client.ExporterConfig;
import com.wellerix.cdx.client.impl.bulk.store.LocalFileSystemRecordStore;
import com.wellerix.cdx.client.impl.bulk.store.RecordStore;
import com.wellerix.cdx.client.impl.bulk.store.SimpleFileRecordStore;
import com.wellerix.cdx.client.impl.bulk.upload.DatabusUploader;
import com.wellerix.cdx.client.impl.bulk.upload.FileUploader;
import com.wellerix.cdx.client.impl.bulk.upload.LocalFileSystemUploader;
import com.wellerix.cdx.client.impl.bulk.upload.S3Uploader;
import com.wellerix.cdx.extractor.model.DefaultStreams;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdxBulkExporter<T> implements CdxExporter<T> {

  /**
   * Selects the store that createStore builds: LOCAL_SERIALIZING writes each record into rolling
   * local files, and SIMPLE_FILE takes ready-made files and moves them into the storage directory.
   */
  public enum RecordStoreType {
    LOCAL_SERIALIZING,
    SIMPLE_FILE
  }

  // only one thread can export or persist in the same store at the same time
  // the same store is (stream + service name)
  private static Map<String, ReentrantLock> storeLocksMap = new HashMap<>();


  // helper to generate file names
  public static final DateTimeFormatter FORMATTER =
          DateTimeFormat.forPattern("yyyyMMddHHmmssSSS").withZoneUTC();
  private static final Logger LOG =
          LoggerFactory.getLogger(CdxBulkExporter.class);
  private static final Logger THROTTLED_LOG =
          new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Default Databus target for each known source stream, used when no per-stream override property
   * is set; both Spark event-log streams map to the same target. A stream missing here gets no
   * Databus uploader unless it is overridden.
   */
  private static final Map<String, String> DEFAULT_DBUS_STREAM = ImmutableMap
      .<String, String>builder()
      .put(DefaultStreams.OOZIE_WORKFLOWS, "OozieWorkflow")
      .put(DefaultStreams.HIVE_QUERY_AUDITS, "HiveAudit")
      .put(DefaultStreams.IMPALA_QUERY_PROFILE, "ImpalaQueryProfile")
      .put(DefaultStreams.YARN_JHIST, "MrJhist")
      .put(DefaultStreams.SPARK_EVENT_LOG, "SparkEventLog")
      .put(DefaultStreams.SPARK2_EVENT_LOG, "SparkEventLog")
      .put(DefaultStreams.YARN_APPS, "YarnApp")
      .put("Sdx-details", "SdxDetails")
      .put(DefaultStreams.HIVE_TEZ_APPS, "TezHistoryProtobuf")
      .put(DefaultStreams.HIVE_APPS, "HiveHistoryProtobuf")
      .put(DefaultStreams.HIVE_LLAP_APPS, "LlapHistoryProtobuf")
        .put("cluster-metrics", "ClusterMetrics")
      .build();


  private final String streamName;
  // The buffer which stores the records
  private final RecordStore<T> store;

  /**
   * Created by scheduleExport during construction and shut down by close.
   */
  private ScheduledExecutorService executor;
  // In the rare case when an export takes longer to run than the schedule,
  // we skip export. This is to prevent multiple export calls setting off
  // concurrently.
  private AtomicBoolean exporting = new AtomicBoolean(false);

  /**
   * The store is created before the uploaders, so a bad store type throws out of the constructor.
   * A failure while building uploaders logs and prints the exception and then ends the JVM with
   * status -1. Scheduling starts only after every subscriber is added.
   */
  public CdxBulkExporter(String streamName, ExporterConfig config) {
    this.streamName = streamName;
    this.store = createStore(streamName, config);
    try {
      // Whatever needs to be uploaded
      Collection<FileUploader> exporters = createExporters(streamName, config);
      for (FileUploader exporter : exporters) {
        store.addSubscriber(exporter);
      }
    } catch (Exception e) {
      THROTTLED_LOG.error("Failed to create exporters", e);
      // nothing we can do but exit asap
      System.err.println(e);
      System.exit(-1);
    }
    scheduleExport(config.getExportPeriod());
  }

  /**
   * period is in seconds and serves as both the first delay and the interval, so 300 gives a first
   * export five minutes after construction and then one every five minutes. A run that finds
   * exporting already true returns at once.
   */
  private void scheduleExport(long period) {
    executor = new ScheduledThreadPoolExecutor(1,
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat(
            CdxBulkExporter.class.getSimpleName()).build());
    executor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        // Skip if an export is in progress
        if (exporting.compareAndSet(false, true)) {
          try {
            store.export();
          } catch (Exception e) {
            // Not rethrown: an exception would cancel every later run of this fixed-rate task.
            THROTTLED_LOG.error("Export failed for stream: {}", streamName, e);
          } finally {
            exporting.set(false);
          }
        }
      }
    }, period, period, TimeUnit.SECONDS);
  }

  /**
   * The override key uses the lowercased stream name, while the default map is looked up with the
   * name as given. An override is used as-is, and the prefix is applied only to defaults: with
   * prefix "dev" and a default of "YarnApp", the result is "devYarnApp". If neither gives a name,
   * Databus is skipped for this stream. Uploaders are added in the order Databus, S3, local.
   */
  private Collection<FileUploader> createExporters(String streamName,
      ExporterConfig props) {
    ImmutableList.Builder<FileUploader> builder = ImmutableList.builder();
    if (props.isDatabusUploadEnabled()) {
      // Check if there's an override per stream
      String configOverride = "export.dbus.stream." +
              streamName.toLowerCase();

      String dbusStreamName = props.getProperty(configOverride);

      if (dbusStreamName == null) {
        // if not, then stream name + optional prefix is used
        dbusStreamName = DEFAULT_DBUS_STREAM.get(streamName);
        String prefixOverride = props.getProperty(
                "export.dbus.stream.prefix");
        if (prefixOverride != null && dbusStreamName != null) {
          dbusStreamName = prefixOverride + dbusStreamName;
        }
      }

      if (dbusStreamName == null) {
        LOG.info("Skipping DatabusUploader for stream {}", streamName);
      } else {
        LOG.info("Stream {} configured to upload to Databus stream {}",
                streamName, dbusStreamName);
        builder.add(new DatabusUploader(streamName, dbusStreamName, props, streamName));
      }
    }
    if (props.isS3UploadEnabled()) {
      builder.add(newS3Uploader(streamName, props));
    }
    if (props.isLocalUploadEnabled()) {
      builder.add(new LocalFileSystemUploader(streamName, props));
    }
    // In theory, we could register ftp, hdfs, etc
    return builder.build();
  }

  /**
   * Kept as a separate package-private factory so a test subclass can return a different uploader.
   */
  @VisibleForTesting
  FileUploader newS3Uploader(String streamName, ExporterConfig props) {
    return new S3Uploader(streamName, props);
  }

  /**
   * The lock key is the stream name, a dash and the service name, so exporters for the same pair
   * share one lock and different pairs get their own. A null store type fails at once with
   * NullPointerException.
   */
  private RecordStore<T> createStore(String streamName, ExporterConfig configs) {
    RecordStoreType storeType = Preconditions.checkNotNull(configs.getStoreType());
    String storeLockLookupKey = streamName + "-" + configs.getServiceName();
    ReentrantLock storeLock = storeLocksMap.get(storeLockLookupKey);
    if (storeLock == null) {
      storeLock = new ReentrantLock();
      storeLocksMap.put(storeLockLookupKey, storeLock);
    }
    switch (storeType) {
      case LOCAL_SERIALIZING:
        return new LocalFileSystemRecordStore<T>(streamName, configs, storeLock);
      case SIMPLE_FILE:
        // SimpleFileRecordStore persists File records, so this store works only when T is File.
        return (RecordStore<T>) new SimpleFileRecordStore(streamName, configs, storeLock);
      default:
        throw new IllegalArgumentException();
    }
  }

  @Override
  public void send(T rec) {
    store.persist(rec);
  }

  /**
   * shutdown does not wait for a run already in progress. The store is closed quietly before the
   * final flush, so the last export runs on a closed store.
   */
  @Override
  public void close(long timeout, TimeUnit unit) {
    executor.shutdown();
    IOUtils.closeQuietly(store);
    flush();
  }

  /**
   * Runs on the calling thread without checking or setting the exporting flag. Failures are
   * logged, not thrown.
   */
  @Override
  public void flush() {
    if (store != null) {
      try {
        store.export();
      } catch (Exception e) {
        LOG.error("Metadata export failed", e);
      }
    }
  }

  @Override
  public String getStreamName() {
    return streamName;
  }

}
