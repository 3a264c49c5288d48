package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.extractor.ServiceExtractionTask;
import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.wellerix.cdx.extractor.model.YarnApp;
import com.wellerix.cdx.extractor.util.ExtractorUtil;
import com.wellerix.cdx.extractor.util.SslUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Yarn Poller runs and process jobs as they finish since the lastFinishedTime,
 * and outputs yarnApp objects to local file system.
 *
 */
public class YarnRMPoller implements ServiceExtractionTask {

  private static final Logger LOG = LoggerFactory.getLogger(YarnRMPoller.class);
  
  /**
   * Process-wide counters shared by every poller and runnable.
   */
  private static TelemetryPublisherCountersMap tpCounters = TelemetryPublisherCountersMap.getInstance();

  private final String stateStoreKey;
  
  final YarnRMExtractorContext context;

  public YarnRMPoller(YarnRMExtractorContext context) {
    this.context = context;
    // The state is stored under "<cdxId>-RM".
    stateStoreKey = (context.getService().getCdxId() + "-RM");
  }

  /**
   * Loads the saved state, or starts from an empty one, then polls up to the given time. Errors
   * are logged, not thrown. The returned state is null if loading failed.
   */
  public YarnRMPollerState runImpl(Instant time) {
    YarnRMPollerState currentState = null;
    try {
      currentState = loadState();
      if (currentState == null) {
        currentState = new YarnRMPollerState();
      }
      extractYarnApplications(currentState, time);
    } catch (Throwable t) {
      LOG.error("Error Encountered in processing the data for Yarn service {}.", context.getServiceName(), t);
    } finally {
      try {
        // The exporter is closed after every poll, even a failed one, waiting up to the configured
        // shutdown seconds.
        if (context.getYarnAppExporter() != null) {
          context.getYarnAppExporter().close(context.getOptions().getExporterShutdownSeconds(), TimeUnit.SECONDS);
        }
      } catch (Throwable t) {
        LOG.error("Error Encountered in processing the data for Yarn service", context.getServiceName(), t);
      }
    }
    return currentState;
  }

  @VisibleForTesting
  public Instant getStartTimeForPoller(YarnRMPollerState state, Instant endTime) {
    // The result is min(max(lastFinished, end - maxLookBack), end - lookBack). With end=10000,
    // maxLookBack=5000, lookBack=1000: lastFinished=2000 gives 5000, and lastFinished=9500 gives
    // 9000. Each poll therefore re-reads at least the last lookBack window, and never reaches back
    // further than maxLookBack. A fresh state with 0 starts at end - maxLookBack.
    Instant maxLookbackTime = endTime.minus(context.getMrJobsMaxLookBackMs());
    Instant lookbackTime = endTime.minus(context.getMrJobsLookBackMs());
    Instant startTime = new Instant(state.getLastFinishedTimeForApps());
    // get latest time i.e., diff of max look back and last finished time
    if (maxLookbackTime.isAfter(startTime)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Max Look back time {} is after state start time {}. Will go with Max Look back time.", maxLookbackTime.toString(), startTime.toString());
      }
      startTime = maxLookbackTime;
    }
    // get the older time i.e., diff of look back and last finished time
    if (lookbackTime.isBefore(startTime)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Look back time {} is before start time {}. Will go with Look back time.", lookbackTime.toString(), startTime.toString());
      }
      startTime = lookbackTime;
    }
    LOG.info("Going with start time {}.", startTime.toString());
    return startTime;
  }

  /**
   * Poll yarn applications starting from the state.lastFinishedAppsTime to 
   * now(). 
   * 
   * @param currentState
   * @param currTime   current time
   */
  void extractYarnApplications(YarnRMPollerState currentState, Instant currTime) {
    
    YarnResourceManagerClient yarnResourceManagerClient = null;

    // Extract all the YarnApp jobs since lastFinishedTimestamp
    // only if lastFinishedTime changes, we will update the state
    // This is mainly to avoid processing the jobs/apps again after a restart 
    if (currentState.getLastFinishedAppIds() == null) {
      // First run since last startup
      currentState.setLastFinishedAppIds(Sets.<String>newHashSet());
    }
    try {
      if (isPollingForHdp()) {
        yarnResourceManagerClient = createYarnResourceManagerClientForHdp();
      } else {
        yarnResourceManagerClient = createYarnResourceManagerClient();
        
      }
      // Without a client, the state is left unsaved and the next poll retries from the same point.
      if (yarnResourceManagerClient != null) {
        
        Instant startTime = getStartTimeForPoller(currentState, currTime);
        
        LOG.debug("The look back time for MR apps is {} for the service {}.", context.getMrJobsLookBackMs(), context.getServiceName());
        LOG.debug("The max look back time for MR apps is {} for the service {}.", context.getMrJobsMaxLookBackMs(), context.getServiceName());
        LOG.debug("The last finished time for apps is {} for the service {}.", currentState.getLastFinishedTimeForApps(), context.getServiceName());
        LOG.debug("Job RM Server will be polled from {} for the service {}.", startTime.toString(), context.getServiceName());

        YarnRMExtractorRunnable yarnjobExtractorRunnable = new YarnRMExtractorRunnable(context, tpCounters, yarnResourceManagerClient);
        // get map of applications by last finished time
        YarnAppList yarnAppList = yarnResourceManagerClient.getApplications(startTime.getMillis());
        Set<String> currExportedApps = Sets.newHashSet();
        // collect applications between last finished time from state and current time as max last finished time ignoring the processed jobs 
        if (yarnAppList != null && yarnAppList.appList != null) {
          for (YarnApp yarnApp : yarnAppList.appList) {
            String applicationId = yarnApp.getId();
            // Ids exported by the previous poll are skipped, because the overlapping look-back
            // window returns them again. Re-adding them keeps them in the set while they stay in
            // the window.
            if (currentState.getLastFinishedAppIds().contains(applicationId)) {
              LOG.debug("Skipping the application {} as it is already processed.", applicationId);
              currExportedApps.add(applicationId);
              continue;
            }
            // A failing app throws out of the loop, so saveState is skipped. The next poll then
            // starts from the old state, and apps already sent in this pass that were not in the
            // previous set are sent again.
            yarnjobExtractorRunnable.runWithApp(yarnApp);
            currExportedApps.add(applicationId);
            if (LOG.isTraceEnabled()) {
              LOG.trace("Processed the application {}", yarnApp.getId());
            }
          }
        }
        // set last finished time for apps with either start time or current time whichever is greater.
        currentState.setLastFinishedTimeForApps(Math.max(currentState.getLastFinishedTimeForApps(), startTime.getMillis()));
        // set the last finished apps as current exported apps.
        if (!currExportedApps.isEmpty()) {
          currentState.setLastFinishedAppIds(currExportedApps);
        }
        saveState(currentState);
      } else {
        LOG.warn("Active RM not found. Polling skipped.");
      }
    } finally {
      if (yarnResourceManagerClient != null) {
        closeClient(yarnResourceManagerClient);
      }
    }

  }
    
  boolean isPollingForHdp() {
    return context.getOptions().getHdpExtractorOptions().isHdpEnabled();
  }

  @VisibleForTesting
  YarnResourceManagerClient createYarnResourceManagerClient() {
    return ExtractorUtil.createClient(YarnResourceManagerClient.class, context.getActiveResourceManagerUrl(),
        true, context.isSecure(), context.isSslEnabled(), context.getTrustManagerProvider());
  }
  
  YarnResourceManagerClient createYarnResourceManagerClientForHdp() {
    // Tries the RM URLs in order and keeps the first client whose RM reports haState ACTIVE. A
    // client that answers with another state, or without cluster info, is closed and cleared.
    List<String> rmUrls = YarnExtractorUtils.findRMServerUrls(context.getHadoopConf());
    YarnResourceManagerClient yarnResourceManagerClient = null;
    // find the active one
    for (String sRMUrl : rmUrls) {
      if (Strings.isNullOrEmpty(sRMUrl)) {
        continue;
      }

      // SSL is decided from each URL rather than from the context.
      yarnResourceManagerClient = ExtractorUtil.createClient(YarnResourceManagerClient.class, sRMUrl, false,
          context.isSecure(), SslUtils.isSslEnabled(sRMUrl), context.getTrustManagerProvider());

      YarnClusterInfo yarnClusterInfo;
      try {
        yarnClusterInfo = yarnResourceManagerClient.getClusterInfo();
      } catch (RuntimeException e) {
        closeClientQuietly(yarnResourceManagerClient);
        throw e;
      }
      if (yarnClusterInfo.clusterInfo == null) {
        LOG.error("yarnClusterInfo.clusterInfo was null for URL {}", sRMUrl);
        closeClientQuietly(yarnResourceManagerClient);
        yarnResourceManagerClient = null;
        continue;
      }
      YarnClusterInfo.ClusterInfo clusterInfo = yarnClusterInfo.clusterInfo;
      if ("ACTIVE".equals(clusterInfo.getHaState())) {
        break;
      } else {
        closeClientQuietly(yarnResourceManagerClient);
        yarnResourceManagerClient = null;
      }
    }
    LOG.debug("Detected {} as Yarn Active RM ", yarnResourceManagerClient);
    return yarnResourceManagerClient;
  }

  /**
   * Closes the HTTP conduit of a CxF client.
   *
   * @param client the CxF Proxy client object (requires it be created on the
   *        HTTP transport)
   */
  @VisibleForTesting
  void closeClient(Object client) {
    final org.apache.cxf.transport.Conduit conduit;
    conduit = WebClient.getConfig(client).getHttpConduit();
    // Only HTTP-transport clients can be closed here; anything else is rejected with
    // IllegalArgumentException.
    if (conduit instanceof HTTPConduit == false) {
      throw new IllegalArgumentException("Client is not using the HTTP transport");
    }

    ((HTTPConduit) conduit).close();
  }

  /**
   * Closing errors are swallowed so that they do not replace the exception or result already in
   * progress.
   */
  private void closeClientQuietly(Object client) {
    try {
      if (client != null) {
        closeClient(client);
      }
    } catch (Exception e) {
      // ignore to preserve exceptions
    }
  }

  @Override
  public YarnRMPollerState run() {
    // The current time is the upper bound of this poll.
    return runImpl(Instant.now());
  }

  @VisibleForTesting
  public YarnRMPollerState loadState() {
    // Returns null when nothing is stored yet; runImpl then starts from a new state.
    return context.getStateStore().load(YarnRMPollerState.class, stateStoreKey);
  }

  @VisibleForTesting
  public void saveState(YarnRMPollerState state) {
    context.getStateStore().save(state, stateStoreKey);
  }
}
