package com.wellerix.cdx.extractor.spark;

import com.wellerix.cdx.extractor.ServiceExtractionTask;
import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.wellerix.cdx.extractor.util.ExtractorUtil;
import com.wellerix.cdx.extractor.util.HdfsFileSystemUtils;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.version.VersionString;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the applications that the Spark History Server has completed since the saved state, copies
 * each one's event log(s) from the event log folder, and exports them as one tarball per
 * application on the service's event log stream.
 */
public class SparkPoller implements ServiceExtractionTask {

  private static final Logger LOG = LoggerFactory.getLogger(SparkPoller.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private static final VersionString MIN_CDH_VERSION_SUPPORTED = VersionString.of("6.0");
  private static final String COMPLETED = "completed";

  /**
   * The history server's date form, in GMT, for the query parameters and the attempts' end times.
   */
  private static final DateTimeFormatter DATE_FORMATTER =
      DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'GMT'").withZoneUTC();

  // Used to gather the event logs of an application before they are archived.
  private static final String SUB_DIR = "sparkPoller/";

  private static TelemetryPublisherCountersMap tpCounters = TelemetryPublisherCountersMap.getInstance();

  private final SparkExtractorContext context;

  public SparkPoller(SparkExtractorContext context) {
    this.context = Preconditions.checkNotNull(context);
  }

  @Override
  public SparkPollerState run() {
    return runImpl(Instant.now());
  }

  /**
   * Errors are logged, not thrown, so that SafariSparkPoller still runs after this task and closes
   * the exporter the two share. The state is saved only after a complete listing.
   */
  @VisibleForTesting
  SparkPollerState runImpl(Instant currTime) {
    SparkPollerState state = loadState();
    SparkHistoryClient shsClient = null;
    try {
      shsClient = createShsClient();
      extractApplications(state, currTime, shsClient);
      saveState(state);
    } catch (Throwable t) {
      LOG.error("Error encountered in extracting the event logs of the Spark service {}.", context.getServiceName(), t);
    } finally {
      if (shsClient != null) {
        closeClient(shsClient);
      }
      // With Safari analysis on, SafariSparkPoller runs next on the same exporter and closes it.
      if (!context.getOptions().isSafariAnalysisExtractionEnabled()) {
        context.getEventLogExporter().close(context.getOptions().getExporterShutdownSeconds(), TimeUnit.SECONDS);
      }
    }
    return state;
  }

  /**
   * The same window as SafariSparkPoller's: the earlier of the last finish time and the end time
   * minus the lookback period, but never before the end time minus the maximum lookback period.
   */
  @VisibleForTesting
  Instant getStartTimeForPoller(SparkPollerState state, Instant endTime) {
    Instant maxLookbackTime = endTime.minus(context.getOptions().getShsPollerMaxLookbackPeriod());
    Instant lookbackTime = endTime.minus(context.getOptions().getShsPollerLookbackPeriod());
    return new Instant(Math.min(lookbackTime.getMillis(),
        Math.max(maxLookbackTime.getMillis(), state.getLastFinishedTime())));
  }

  private void extractApplications(SparkPollerState state, Instant currTime, SparkHistoryClient shsClient) {
    Instant startTime = getStartTimeForPoller(state, currTime);
    // An application that ended within the loading buffer may not have its final event log yet; it
    // stays in the window and is taken on a later run.
    long loadedBefore = currTime.getMillis() - context.getOptions().getShsAppLoadingBufferPeriod();
    long lastFinishedTime = state.getLastFinishedTime();
    Set<String> exportedApps = Sets.newHashSet();
    List<SparkApplication> apps = fetchApplications(shsClient, startTime);
    LOG.info("Spark History Server listed {} completed applications since {} for the service {}.", apps.size(), startTime, context.getServiceName());
    for (SparkApplication app : apps) {
      long endTime = DATE_FORMATTER.parseMillis(app.attempts.get(0).endTime);
      if (state.getLastExportedApps().contains(app.id)) {
        exportedApps.add(app.id);
      } else if (endTime > loadedBefore) {
        LOG.debug("Application {} ended within the loading buffer. It will be taken later.", app.id);
      } else if (extract(app.id)) {
        exportedApps.add(app.id);
        lastFinishedTime = Math.max(lastFinishedTime, endTime);
      }
    }
    // Ids the history server no longer lists have left the window and cannot come back.
    state.setLastExportedApps(exportedApps);
    state.setLastFinishedTime(lastFinishedTime);
  }

  @VisibleForTesting
  List<SparkApplication> fetchApplications(SparkHistoryClient shsClient, Instant startTime) {
    String minDate = DATE_FORMATTER.print(startTime);
    if (VersionString.of(context.getCdhVersion()).compareTo(MIN_CDH_VERSION_SUPPORTED) >= 0) {
      return shsClient.getApplicationsByEndTime(COMPLETED, minDate);
    }
    if (context.isSpark1()) {
      return shsClient.getApplications(COMPLETED, minDate);
    }
    // Spark 2.0 and 2.1 have no minEndDate; they are asked by start date when that is allowed.
    String sparkVersion = shsClient.getSparkVersion().spark;
    if (sparkVersion.startsWith("2.0.") || sparkVersion.startsWith("2.1.")) {
      if (context.getOptions().isSparkBefore2_2Supported()) {
        return shsClient.getApplications(COMPLETED, minDate);
      }
      THROTTLED_LOG.info("Ignoring Spark applications because version {} is below 2.2", sparkVersion);
      return Lists.newArrayList();
    }
    return shsClient.getApplicationsByEndTime(COMPLETED, minDate);
  }

  /**
   * Copies the application's event logs ("<appId>", "<appId>_<attemptId>", with any codec suffix)
   * into a folder, archives it and sends the tarball. Returns false when the application failed
   * and should be tried again; an event log over the allowed size skips the application for good.
   */
  private boolean extract(String appId) {
    String streamName = context.getEventLogExporter().getStreamName();
    File appDir = new File(context.getOptions().getStorageDirectory(), SUB_DIR + appId);
    try {
      FileUtils.deleteDirectory(appDir);
      if (!appDir.mkdirs()) {
        throw new IOException("Failed to create " + appDir);
      }
      List<String> eventLogs = HdfsFileSystemUtils.getMatchingFiles(context.getHadoopConf(),
          context.getEventLogDir(), appId + "*", context.getOptions().getHdfsSuperuser());
      int copied = 0;
      for (String eventLog : eventLogs) {
        String name = StringUtils.substringAfterLast(eventLog, "/");
        // "application_1_1000*" also matches application_1_10000.
        if (!name.equals(appId) && !name.startsWith(appId + "_") && !name.startsWith(appId + ".")) {
          continue;
        }
        if (!HdfsFileSystemUtils.loadFileLocally(context.getHadoopConf(), eventLog, new File(appDir, name).getPath(),
            context.getOptions().getHdfsSuperuser(), context.getOptions().getMaxAllowedSizeForSparkJobs())) {
          LOG.warn("Skipping the application {}: its event log {} is larger than allowed.", appId, eventLog);
          FileUtils.deleteDirectory(appDir);
          return true;
        }
        copied++;
      }
      if (copied == 0) {
        throw new IOException("No event log of " + appId + " in " + context.getEventLogDir());
      }
      context.getEventLogExporter().send(ExtractorUtil.compressAndDeleteDir(appDir));
      tpCounters.get(streamName).incrementIngestSuccessCount();
      LOG.debug("Sent the event logs of the application {}.", appId);
      return true;
    } catch (Exception e) {
      tpCounters.get(streamName).incrementIngestFailCount();
      LOG.error("Failed to extract the event logs of the application {} for the service {}.", appId, context.getServiceName(), e);
      return false;
    }
  }

  @VisibleForTesting
  SparkPollerState loadState() {
    SparkPollerState state = context.getStateStore().load(SparkPollerState.class, context.getService().getCdxId());
    return state == null ? new SparkPollerState() : state;
  }

  @VisibleForTesting
  void saveState(SparkPollerState state) {
    context.getStateStore().save(state, context.getService().getCdxId());
  }

  @VisibleForTesting
  SparkHistoryClient createShsClient() {
    return ExtractorUtil.createClient(SparkHistoryClient.class, context.getShsUrl(),
        true, context.isSecure(), context.isSslEnabled(), context.getTrustManagerProvider());
  }

  @VisibleForTesting
  void closeClient(SparkHistoryClient client) {
    ((HTTPConduit) WebClient.getConfig(client).getHttpConduit()).close();
  }
}
