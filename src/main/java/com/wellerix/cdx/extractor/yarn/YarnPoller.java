/*
 * Polls the job history server page by page for finished MapReduce jobs and hands each unseen job
 * to one shared YarnJobExtractorRunnable. The start time comes from saved state, clamped by the
 * look-back settings. The state holds the last finished time, the ids already processed, and the
 * id and count of the job that last failed. It is loaded from the state store, changed in place by
 * extractJobHistory and saved by run(). run() also marks reporter timing, pushes counters and
 * closes the exporters. Each pass creates a verbose client for job listings and a non-verbose
 * client for per-job calls, and closes both in a finally block.
 */
package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.extractor.ServiceExtractionTask;
import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.wellerix.cdx.extractor.model.YarnJob;
import com.wellerix.cdx.extractor.util.ExtractorUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnPoller implements ServiceExtractionTask {
  private static final Logger LOG = LoggerFactory.getLogger(YarnPoller.class);

  /**
   * Cap on page doubling; going past it makes the loop give up on the timestamp that keeps filling
   * pages.
   */
  @VisibleForTesting
  static final int MAX_PAGE_SIZE = 4096;

  /**
   * One counter map, the shared singleton, for every poller instance.
   */
  private static TelemetryPublisherCountersMap tpCounters =
      TelemetryPublisherCountersMap.getInstance();

  private final int pageSize;

  private final YarnExtractorContext context;

  private final MRReporter mrReporter;
  private final MRCounters counters;
  private final Class<YarnPollerState> stateClass;

  public YarnPoller(YarnExtractorContext context) {
    this.pageSize = context.getOptions().getExtractorYarnPageSize();
    this.context = context;
    this.mrReporter = context.getReporter();
    this.counters = context.getMrCounters();
    this.stateClass = YarnPollerState.class;
  }

  /**
   * A missing saved state starts a fresh one. As shown, the state returned is never null.
   */
  public YarnPollerState runImpl(Instant currTime) {

    YarnPollerState currentState = loadState();

    if (currentState == null) {
      currentState = new YarnPollerState();
    }

    extractJobHistory(currentState, currTime);
    return currentState;
  }

  /**
   * Example: endTime 10,000, max look-back 5,000, look-back 2,000 give bounds 5,000 and 8,000. A
   * saved time of 1,000 is raised to 5,000, and 9,000 is lowered to 8,000. The result is never
   * later than endTime minus the look-back, so recent jobs are always polled again.
   */
  @VisibleForTesting
  public Instant getStartTimeForPoller(YarnPollerState state, Instant endTime) {
    // The start time is the last finished time, bounded by the max look back and the look back.
    Instant maxLookbackTime = endTime.minus(context.getMrJobsMaxLookBackMs());
    Instant lookbackTime = endTime.minus(context.getMrJobsLookBackMs());
    Instant startTime = new Instant(state.getLastFinishedTimeForJobs());

    if (maxLookbackTime.isAfter(startTime)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Max Look back time {} is after state start time {}. Will go with" +
            " Max Look back time.", maxLookbackTime.toString(), startTime.toString());
      }
      startTime = maxLookbackTime;
    }

    if (lookbackTime.isBefore(startTime)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Look back time {} is before start time {}. Will go with Look back time.", lookbackTime.toString(),
            startTime.toString());
      }
      startTime = lookbackTime;
    }

    LOG.info("Going with start time {}.", startTime.toString());

    return startTime;
  }

  void extractJobHistory(YarnPollerState currentState, Instant currTime) {
    YarnHistoryClient yarnHistoryClient = null;
    YarnHistoryClient nonVerboseJhsClient = null;

    // An absent id set becomes empty so the size and contains checks below work.
    if (currentState.getLastFinishedJobIds() == null) {
      currentState.setLastFinishedJobIds(Sets.<String>newHashSet());
    }

    // Kept to check, when the page cap is hit, that the query time is still the saved time.
    long currentExtractionStartEndTime = currentState.getLastFinishedTimeForJobs();

    try {
      yarnHistoryClient = createYarnHistoryServerClient(true);

      // a non-verbose client is used for the per-job requests
      nonVerboseJhsClient = createYarnHistoryServerClient(false);

      int currentPageSize = pageSize;
      // If the saved id set is at least a page long, the first page starts at the smallest power
      // of two not below its size, capped at MAX_PAGE_SIZE. For example, 100 ids give 128 and 129
      // give 256, so the page can hold every remembered job.
      if (currentState.getLastFinishedJobIds().size() >= currentPageSize) {
        int oldSize = currentState.getLastFinishedJobIds().size();
        currentPageSize = Math.min(
            (oldSize > 1) ? Integer.highestOneBit((oldSize - 1) << 1) : 1,
            MAX_PAGE_SIZE);
      }

      Instant startTime = getStartTimeForPoller(currentState, currTime);
      // The lower time bound for each getJobs call. It moves forward to the largest finish time
      // among processed jobs.
      long currentLastTime = startTime.getMillis();

      LOG.debug("The look back time for MR jobs is {} for the service {}.",
          context.getMrJobsLookBackMs(), context.getServiceName());
      LOG.debug("The max look back time for MR jobs is {} for the service {}.",
          context.getMrJobsMaxLookBackMs(), context.getServiceName());
      LOG.debug("The last finished time for jobs is {} for the service {}.",
          currentState.getLastFinishedTimeForJobs(), context.getServiceName());
      LOG.debug("Job History Server will be polled from {} for the service {}.",
          startTime.toString(), context.getServiceName());

      boolean errorEncountered = false;

      // Collects every id processed or skipped in this pass; at the end it replaces the saved set.
      Set<String> newLastIds = Sets.newHashSet();

      // Driven per job through runWithYarnJob, so job failures reach the retry logic below as
      // exceptions.
      YarnJobExtractorRunnable yarnjobExtractorRunnable =
          new YarnJobExtractorRunnable(context, tpCounters);

      while (true) {

        if (currentPageSize > MAX_PAGE_SIZE) {
          LOG.warn("Reached maximum page size without finding new MR jobs! Ignoring jobs " +
              "finished at timestamp {}.", currentState.getLastFinishedTimeForJobs());

          // Requires that no job moved the query time. Adding 1 ms to the saved time makes the
          // next pass skip the jobs that filled every page.
          Preconditions.checkState(currentExtractionStartEndTime ==  currentLastTime);
          //Updating the last run time so that the next run skips the jobs at this timestamp
          currentState.setLastFinishedTimeForJobs(currentState.getLastFinishedTimeForJobs() + 1);

          break;
        }

        long currentIterationStartTime = currentLastTime;

        YarnJobList jobsList = yarnHistoryClient.getJobs(currentPageSize, currentLastTime);

        if (jobsList != null && jobsList.jobList != null && !jobsList.jobList.isEmpty()) {
          for (YarnJob mrJob : jobsList.jobList) {
            String currentOffsetJobId = mrJob.getId();

            // Re-adding a skipped id carries it into the new set, so it stays skipped in later
            // passes.
            if (currentState.getLastFinishedJobIds().contains(currentOffsetJobId) ||  newLastIds
                .contains(currentOffsetJobId)) {
              // Already processed; keep the id so that it stays skipped.
              newLastIds.add(currentOffsetJobId);
              LOG.debug("Skipping the job {} as it is already processed.", currentOffsetJobId);
              continue;
            }
            try {
              LOG.debug("Processing MR Job {}.", mrJob.getId());

              yarnjobExtractorRunnable.runWithYarnJob(nonVerboseJhsClient, mrJob);
              if (LOG.isDebugEnabled()) {
                LOG.debug("Successfully processed MR Job {}.", mrJob.getId());
              }
            } catch (Exception e) {
              LOG.debug("Error encountered in processing MR Job {}.", mrJob.getId());
              // The error id and count live in the saved state, so retries span passes. With
              // maxRetries 3, the failures run count 1, 2, 3, and a fourth failure finds 3 ≥ 3 and
              // gives up. Giving up clears the flag so the job is recorded and passed. A negative
              // maxRetries retries forever.
              int maxRetries = context.getOptions().getExtractorYarnMaxRetryCount();
              errorEncountered = true;

              if (!StringUtils.equals(mrJob.getId(), currentState.getErrorId())) {
                // different job id, reset the counter
                currentState.setErrorId(mrJob.getId());
                currentState.setErrorCount(1);
              } else if (maxRetries >= 0 && currentState.getErrorCount() >= maxRetries) {
                // we exhausted our retry attempts
                errorEncountered = false;
                LOG.warn(String.format("Max retries reached for Yarn MapReduce Job %s", mrJob
                    .getId()), e);
              } else {
                // we still have retry attempts to go
                currentState.incrementErrorCount();
              }

              if(errorEncountered) {
                LOG.info(String.format("Error extracting Yarn MapReduce Job %s", mrJob.getId()), e);
                // Stops the pass at the failed job. Its id and finish time are not recorded, so
                // the next pass queries from before it and retries it.
                break;
              }
            }
            // Only jobs processed or given up on move the time forward and join the id set.
            currentLastTime = Math.max(mrJob.getFinishTime(), currentLastTime);
            newLastIds.add(currentOffsetJobId);
          }
        }

        // A full page that did not move past its start time, with no failed job, can only hold
        // jobs at that time. Doubling the page fetches beyond them.
        if (jobsList != null && jobsList.jobList != null
            && currentIterationStartTime == currentLastTime
            && jobsList.jobList.size() == currentPageSize && !errorEncountered) {
          // E.g. 100 → 200 → … → 6400, which exceeds MAX_PAGE_SIZE on the next turn and triggers
          // the cap branch.
          currentPageSize = currentPageSize * 2; //Try increasing the pageSize and fetching again
          LOG.debug("Doubling Yarn page size (now: {}).", currentPageSize);
          continue;
        }

        // A short page means nothing remains past the current time. A full page that made progress
        // loops again from the new time with the same page size.
        if (jobsList == null || jobsList.jobList == null
            || jobsList.jobList.size() < currentPageSize) {
          LOG.debug("Extracted {} jobs and there are no more jobs for current extraction.",
              newLastIds.size());
          break;
        }

        if (errorEncountered) {
          LOG.debug("Error encountered, ending current extraction iteration");
          break;
        }
      }

      //Update the new finished time for extraction, keeping the largest finish time seen.
      currentState.setLastFinishedTimeForJobs(Math
          .max(currentState.getLastFinishedTimeForJobs(), currentLastTime));

      // An empty pass keeps the previous id set rather than forgetting it.
      if (!newLastIds.isEmpty()) {
        currentState.setLastFinishedJobIds(newLastIds);
      }

    } finally {
      // Clients are closed even when the pass throws; they stay null if creation failed.
      if (yarnHistoryClient != null) {
        closeClient(yarnHistoryClient);
      }

      if (nonVerboseJhsClient != null) {
      closeClient(nonVerboseJhsClient);
      }
    }
  }

  @VisibleForTesting
  YarnHistoryClient createYarnHistoryServerClient(boolean verbose) {
    return ExtractorUtil.createClient(YarnHistoryClient.class, context.getHistoryServerUrl(),
        verbose, context.isSecure(), context.isSslEnabled(), context.getTrustManagerProvider());
  }

  /**
   * Closes the HTTP conduit behind a CXF proxy client and rejects clients that use another
   * transport.
   */
  @VisibleForTesting
  void closeClient(Object client) {
    ClientConfiguration config = WebClient.getConfig(client);
    HTTPConduit conduit = config.getHttpConduit();
    if (conduit == null) {
      throw new IllegalArgumentException("Client is not using the HTTP transport");
    }
    conduit.close();
  }

  /**
   * Runtime exceptions are logged and rethrown after the finally block has run. Reporter end,
   * counters and exporter shutdown always happen. Errors while closing exporters are logged and
   * swallowed so they can't replace the original exception.
   */
  @Override
  public YarnPollerState run() {
    boolean exceptionOccured = false;
    mrReporter.markStart();
    YarnPollerState state = null;
    try {
      state = runImpl(Instant.now());
      if (state != null) {
        saveState(state);
      } else {
        // The delete uses the same service CDX id as the key for load and save.
        context.getStateStore().delete(context.getService().getCdxId());
      }
    } catch (RuntimeException re) {
      exceptionOccured = true;
      LOG.error("Error Encountered in processing the data for Yarn service {}.",
          context.getServiceName(), re);
      throw re;
    } finally {
      mrReporter.markEnd(!exceptionOccured);
      counters.updateCounters(context.getServiceName(),
          mrReporter.getNumJobs(),
          mrReporter.getNumJobExecs(),
          mrReporter.getEndTime(),
          mrReporter.isSuccess(),
          mrReporter.getServiceNameToSuccessfulJobs(),
          mrReporter.getServiceNameToFailedJobs());
      LOG.debug(mrReporter.toString());
      try {
        context.getCdxExporter().close(
            context.getOptions().getExporterShutdownSeconds(),
            TimeUnit.SECONDS);
        // The jhist exporter is optional, matching the null check in the extractor.
        if (context.getJhistConfExporter() != null) {
          context.getJhistConfExporter().close(
              context.getOptions().getExporterShutdownSeconds(),
              TimeUnit.SECONDS);
        }
      } catch (Throwable t) {
        LOG.error("Error Encountered in processing the data for Yarn service {}.",
            context.getServiceName(), t);
      }
    }
    return state;

  }

  @VisibleForTesting
  public YarnPollerState loadState() {
    return context.getStateStore().load(stateClass,
        context.getService().getCdxId());
  }

  @VisibleForTesting
  public void saveState(YarnPollerState state) {
    context.getStateStore().save(state, context.getService().getCdxId());
  }

}
