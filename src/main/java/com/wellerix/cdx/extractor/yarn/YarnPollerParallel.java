/*
 * Polls the job history server for finished MapReduce jobs one page at a time, starting from a
 * time watermark, and extracts each unseen job in parallel on a dedicated ForkJoinPool.
 * extractJobHistory drives the loop. For each page, generateYarnJobExtractors drops ids already
 * handled, runExtractorsAndGatherExtractorStatuses runs the rest, and the returned statuses set
 * the next start time and the retry bookkeeping for the failed job with the lowest id. The
 * finished time, finished-id set, error id and error count in YarnPollerState are read at the
 * start of a call and written back at its end.
 */
package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.wellerix.cdx.extractor.model.YarnJob;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Parallel version of MapReduce Poller  */
public class YarnPollerParallel extends YarnPoller {
  private static final Logger LOG = LoggerFactory
      .getLogger(YarnPollerParallel.class);
  /*
   * Max size to which page size can be increased if there are many running jobs
   */
  @VisibleForTesting static final int MAX_PAGE_SIZE = 1024 * 4;
  private static final int MAX_PROP_VALUE_LEN = 1000;
  /**
   * One shared counters instance, handed to every extractor this class creates.
   */
  private static TelemetryPublisherCountersMap tpCounters = TelemetryPublisherCountersMap
      .getInstance();
  private static final String SUB_DIR = "YarnPoller/";
  /**
   * Base page size from the options; a single call may raise it, but this field stays as
   * configured.
   */
  private final int pageSize;
  private final YarnExtractorContext context;
  private final MRReporter mrReporter;
  private final MRCounters counters;
  protected final Validator validator;
  private final ForkJoinPool forkJoinPool;
  /**
   * Orders statuses by id so the failure with the lowest id is the one tracked for retries.
   */
  private final Comparator<YarnJobExtractorRunnable.ExtractionStatus> appNameComparator;

  public YarnPollerParallel(YarnExtractorContext context) {
    super(context);
    this.pageSize = context.getOptions().getExtractorYarnPageSize();
    this.context = context;
    this.mrReporter = context.getReporter();
    this.counters = context.getMrCounters();
    validator = Validation.buildDefaultValidatorFactory().getValidator();
    int threadPoolSize = context.getOptions().getYarnJobExtractorsThreadCount();
    LOG.info("Will use thread pool of size {}", threadPoolSize);
    // Sized by an option; every extraction batch runs on this pool's threads.
    forkJoinPool = new ForkJoinPool(threadPoolSize);
    appNameComparator = Comparator
        .comparing(YarnJobExtractorRunnable.ExtractionStatus::getId);
  }

  /* Retrieve info about complete jobs from JHS */
  @Override
  void extractJobHistory(YarnPollerState currentState, Instant currTime) {
    YarnHistoryClient yarnHistoryClient = null;
    YarnHistoryClient nonVerboseJhsClient = null;
    // Replaces a missing id set with an empty one so the contains checks in
    // generateYarnJobExtractors cannot hit null.
    if (currentState.getLastFinishedJobIds() == null) {
      currentState.setLastFinishedJobIds(Sets.newHashSet());
    }
    // The watermark as it stood on entry, checked again in the give-up branch below.
    long currentExtractionStartEndTime = currentState
        .getLastFinishedTimeForJobs();
    try {
      yarnHistoryClient = createYarnHistoryServerClient(true);
      nonVerboseJhsClient = createYarnHistoryServerClient(false);
      int currentPageSize = pageSize;
      /*
       * If number of running/unprocessed jobs is at least currentPageSize, then
       * switch to the smallest power of 2 which is at least oldSize, capped at
       * MAX_PAGE_SIZE.
       */
      if (currentState.getLastFinishedJobIds().size() >= currentPageSize) {
        int oldSize = currentState.getLastFinishedJobIds().size();
        // Example: pageSize 100 with 300 stored ids gives (299 << 1) = 598, whose highest one bit
        // is 512; with 256 ids it gives 510, so exactly 256.
        currentPageSize = Math.min(
            (oldSize > 1) ? Integer.highestOneBit((oldSize - 1) << 1) : 1,
            MAX_PAGE_SIZE);
      }
      Instant startTime = getStartTimeForPoller(currentState, currTime);
      long currentLastTime = startTime.getMillis();
      LOG.debug("The look back time for MR jobs is {} for the service {}.",
            context.getMrJobsLookBackMs(), context.getServiceName());
      LOG.debug("The max look back time for MR jobs is {} for the service {}.",
            context.getMrJobsMaxLookBackMs(), context.getServiceName());
      LOG.debug("The last finished time for jobs is {} for the service {}.", 
            currentState.getLastFinishedTimeForJobs(), context.getServiceName());

      LOG.debug("Job History Server will be polled from {} for the service {}.",
          startTime.toString(), context.getServiceName());
      // Set when a page has a failure that is still being retried, which ends the loop after that
      // page.
      boolean errorEncountered = false;
      // Across all pages, collects ids that were extracted, skipped as already seen, or given up
      // on; it becomes the finished-id set for the next call.
      Set<String> newLastIds = Sets.newHashSet();
      Set<String> newFailedIds = Sets.newHashSet();
      // Both start at the poll's start time, so minFailTime can never rise above it.
      Long maxSuccesTime = currentLastTime;
      Long minFailTime = currentLastTime;
      int maxRetries =
          context.getOptions().getExtractorYarnMaxRetryCount();
      List<YarnJobExtractorRunnable> yarnJobextractors = new ArrayList<>();
      // Each pass fetches one page from currentLastTime. The loop ends on a short or missing page,
      // on a retried failure, on an extraction exception, or once the page size has doubled past
      // MAX_PAGE_SIZE.
      while (true) {
        yarnJobextractors.clear();
        // Reached only after doubling past the cap. The watermark moves 1 ms past the stored
        // finished time, so the jobs that filled every page are passed over without extraction.
        if (currentPageSize > MAX_PAGE_SIZE) {
          LOG.warn(
              "Reached maximum page size without finding new MR jobs! Ignoring jobs finished at timestamp {}.",
              currentState.getLastFinishedTimeForJobs());
          // Throws IllegalStateException unless currentLastTime still equals the finished time
          // read on entry.
          Preconditions
              .checkState(currentExtractionStartEndTime == currentLastTime);
          currentState.setLastFinishedTimeForJobs(
              currentState.getLastFinishedTimeForJobs() + 1);
          break;
        }
        // Remembers where this page started, to tell afterwards whether the time advanced.
        long currentIterationStartTime = currentLastTime;
        LOG.debug("Curent Iteration statime is {} for service {}.", 
              new Instant(currentExtractionStartEndTime).toString(), 
              context.getServiceName());
        YarnJobList jobsList = yarnHistoryClient.getJobs(currentPageSize,
            currentLastTime);
        if (jobsList != null && jobsList.jobList != null
            && !jobsList.jobList.isEmpty()) {
          LOG.debug("There are a total of {} for the service{}", jobsList.jobList.size(), 
                    context.getServiceName());
          // Fills yarnJobextractors with the unseen jobs of this page; already seen ids go into
          // newLastIds instead.
          generateYarnJobExtractors(currentState,
            nonVerboseJhsClient, newLastIds, yarnJobextractors,
            jobsList);
          if (yarnJobextractors.size() > 0) {
            LOG.debug("There are {} new apps that need to be extracted for the service {}.",
                      yarnJobextractors.size(), context.getServiceName());
            List<YarnJobExtractorRunnable.ExtractionStatus> extractionStatuses = null;
            try {
              extractionStatuses = runExtractorsAndGatherExtractorStatuses(
                yarnJobextractors);
            } catch (Throwable t) {
              LOG.error("Error encountered in processing the jobs for the service {}", context.getServiceName(), t);
              // Leaves the loop; progress from earlier pages is still written to the state below.
              // An interrupt is kept for the caller.
              if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
              }
              break;
            }
            // Throws IllegalArgumentException if a non-empty batch came back with no statuses.
            Preconditions.checkArgument(extractionStatuses.size() != 0);
            // Holds only this page's failures, while newLastIds keeps accumulating.
            newFailedIds.clear();
            YarnJobExtractorRunnable.ExtractionStatus firstFaileExtractionStatus = null;
            // Successes raise maxSuccesTime and are recorded as done; failures lower minFailTime
            // and compete for the lowest id.
            for (YarnJobExtractorRunnable.ExtractionStatus extractionStatus : extractionStatuses) {
              if (extractionStatus.isSuccessStatus()) {
                maxSuccesTime = Math.max(maxSuccesTime, extractionStatus.getFinishTime());
                newLastIds.add(extractionStatus.getId());
              } else {
                LOG.debug("Extraction failed for {}.", extractionStatus.getId());
                newFailedIds.add(extractionStatus.getId());
                minFailTime = Math.min(minFailTime, extractionStatus.getFinishTime());
                if(firstFaileExtractionStatus == null) {
                  firstFaileExtractionStatus = extractionStatus;
                } else if (appNameComparator.compare(firstFaileExtractionStatus, extractionStatus) > 0) {
                  firstFaileExtractionStatus = extractionStatus;
                }
              }
            }
            String msg = String.format("Processing result: success:%s failed:%s for the service %s.",
              newLastIds.size(),
              newFailedIds.size(),
              context.getServiceName());
            LOG.info(msg);

            // The next page starts at the latest successful finish time, unless a failure pulls it
            // back below.
            currentLastTime = maxSuccesTime;
            if (firstFaileExtractionStatus != null) {
              String fomattedMsg = String.format("Service %s has earliest job with extraction failure is %s and finish time is %d and attempt #%d",
                      context.getServiceName(),
                      firstFaileExtractionStatus.getId(),
                      firstFaileExtractionStatus.getFinishTime(),
                      currentState.getErrorCount());
              LOG.debug(fomattedMsg, firstFaileExtractionStatus.getException());
              errorEncountered = true;
              // A failure counts as new when its id differs from errorId and no id is stored or it
              // sorts after the stored one; the counter then restarts at 1. After a reset errorId
              // is "", so any non-empty id sorts after it, while a smaller id is treated like the
              // stored one.
              if (!StringUtils.equals(firstFaileExtractionStatus.getId(), currentState.getErrorId())
                  && (currentState.getErrorId() == null
                  || firstFaileExtractionStatus.getId().compareTo(currentState.getErrorId()) > 0)) {
                currentState.setErrorId(firstFaileExtractionStatus.getId());
                currentState.setErrorCount(1);
              } else if (maxRetries >= 0 && currentState.getErrorCount() >= maxRetries) {
                errorEncountered = false;
                LOG.warn(String.format("Max retries reached for Yarn MapReduce Job %s for service %s. Will skip extraction of this app going forward.",
                          firstFaileExtractionStatus.getId(), context.getServiceName()), firstFaileExtractionStatus.getException());
                newLastIds.add(firstFaileExtractionStatus.getId());
                currentState.setErrorId("");
                currentState.setErrorCount(0);
              } else {
                currentState.incrementErrorCount();
              }
              // Because minFailTime is at most the start time, any failure brings the next start
              // back to no later than where this call began, so the failed job is fetched again.
              currentLastTime = Math.min(currentLastTime, minFailTime);
              LOG.debug("Current Last Time after failed extraction is {},", currentLastTime);
            }
          }
        }
        LOG.info("Max finish time for this iteration is {}", currentLastTime);
        /* No new jobs in a full page. Double the poll size and poll again. */
        if (jobsList != null &&
            jobsList.jobList != null
            && currentIterationStartTime == currentLastTime &&
              yarnJobextractors.size() == 0 && jobsList.jobList.size() == currentPageSize) {
          currentPageSize *= 2;
          LOG.debug("Doubling Yarn page size (now: {}).", currentPageSize);
        } else if(jobsList == null ||
            jobsList.jobList == null || jobsList.jobList.size() < currentPageSize) {
          LOG.debug("Extracted {} jobs and there are no more jobs for current extraction.",
            newLastIds.size());
          break;
        } else {
          // A full page that made progress continues with the next page, unless a failure is still
          // being retried.
          if(errorEncountered) {
            LOG.debug("Error encountered, ending current extraction iteration");
            break;
          }
        }
      }
      // Math.max keeps the stored watermark from moving backwards when a failure pulled
      // currentLastTime down.
      currentState.setLastFinishedTimeForJobs(Math.max(currentState
              .getLastFinishedTimeForJobs(), currentLastTime));
      // An empty set leaves the old ids in place, so a call that found nothing still remembers
      // which jobs were done.
      if (!newLastIds.isEmpty()) {
        currentState.setLastFinishedJobIds(newLastIds);
      }
    } finally {
      // Clients are closed even when the loop throws; the null checks cover a failure while
      // creating them.
      if (yarnHistoryClient != null) {
        closeClient(yarnHistoryClient);
      }
      if (nonVerboseJhsClient != null) {
        closeClient(nonVerboseJhsClient);
      }
    }
      LOG.debug("Completed an iteration for Yarn Service {}.", context.getServiceName());
  }

  /**
   * Running the parallel stream from inside a task of forkJoinPool makes its work run in that pool
   * rather than the common pool. get() blocks until every extractor is done and wraps any thrown
   * error in ExecutionException; the statuses come back in the list's order.
   */
  private List<YarnJobExtractorRunnable.ExtractionStatus> runExtractorsAndGatherExtractorStatuses(List<YarnJobExtractorRunnable> yarnJobextractors) throws InterruptedException, ExecutionException {
    return forkJoinPool.submit(
      () -> yarnJobextractors.stream().parallel().map(YarnJobExtractorRunnable::run).collect(Collectors.toList())).get();
  }

  /**
   * Builds one extractor per job of the page whose id is in neither the stored finished set nor
   * newLastIds; every job uses the same non-verbose client.
   */
  private void generateYarnJobExtractors(YarnPollerState currentState,
      YarnHistoryClient nonVerboseJhsClient, Set<String> newLastIds,
      List<YarnJobExtractorRunnable> yarnJobextractors, YarnJobList jobsList) {
    for (YarnJob mrJob : jobsList.jobList) {
      if (currentState.getLastFinishedJobIds().contains(mrJob.getId()) ||
        newLastIds.contains(mrJob.getId())) {
        // Seen ids are re-added because newLastIds replaces the stored set at the end, and without
        // this they would drop out of it.
        newLastIds.add(mrJob.getId());
        LOG.debug("Skipping the job {} as it is already processed for the service {}.", mrJob.getId(),
              context.getServiceName());
        continue;
      }
      yarnJobextractors.add(new YarnJobExtractorRunnable(context, YarnPollerParallel.tpCounters, nonVerboseJhsClient, mrJob,  null));
    }
  }
}
