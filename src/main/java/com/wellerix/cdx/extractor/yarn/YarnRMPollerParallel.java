package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.wellerix.cdx.extractor.model.YarnApp;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extraction of Yarn application will be done using this implementation.
 * New applications are extracted in parallel on a dedicated fork join pool.
 */
public class YarnRMPollerParallel extends YarnRMPoller {

    private final static Logger LOG = LoggerFactory.getLogger(YarnRMPollerParallel.class);

    /**
     * Shared counters singleton handed to every extractor runnable, so all of them update the same
     * counters.
     */
    private static TelemetryPublisherCountersMap tpCounters = TelemetryPublisherCountersMap.getInstance();

    private final ForkJoinPool forkJoinPool;

    private final Comparator<YarnRMExtractorRunnable.AppExtractionStatus> appNameComparator;

    public YarnRMPollerParallel(YarnRMExtractorContext context) {
        super(context);
        int threadPoolSize = context.getOptions().getYarnAppExtractorsThreadCount();
        LOG.info("Will use thread pool of size {}", threadPoolSize);
        // Dedicated pool so app extraction does not occupy the common pool; ForkJoinPool rejects a
        // thread count below one with IllegalArgumentException.
        forkJoinPool = new ForkJoinPool(threadPoolSize);
        appNameComparator = Comparator.comparing(YarnRMExtractorRunnable.AppExtractionStatus::getId);
    }

    @Override
    void extractYarnApplications(YarnRMPollerState currentState, Instant currTime) {
        Preconditions.checkNotNull(currentState, "currentState can not be null");
        // Left null until created so the finally block only closes a client that actually exists.
        YarnResourceManagerClient yarnResourceManagerClient = null;
        // A fresh state has no id set; start with an empty one so the contains check below cannot
        // fail on null.
        if (currentState.getLastFinishedAppIds() == null) {
            currentState.setLastFinishedAppIds(Sets.newHashSet());
        }

        try {
            yarnResourceManagerClient = isPollingForHdp()
                ? createYarnResourceManagerClientForHdp() : createYarnResourceManagerClient();
            Instant startTime = getStartTimeForPoller(currentState, currTime);

            LOG.debug("The look back time for MR apps is {} for the service {}.", context.getMrJobsLookBackMs(), context.getServiceName());
            LOG.debug("The max look back time for MR apps is {} for the service {}.", context.getMrJobsMaxLookBackMs(), context.getServiceName());
            LOG.debug("The last finished time for apps is {} for the service {}.", currentState.getLastFinishedTimeForApps(), context.getServiceName());

            LOG.debug("Job RM Server will be polled from {} for the service {}.", startTime.toString(), context.getServiceName());

            YarnAppList yarnAppList = yarnResourceManagerClient.getApplications(startTime.getMillis());
            Set<String> currExportedApps = Sets.newHashSet();
            // Starts at the poll start time, so a poll with no new apps can still move the stored
            // time forward to it.
            long newLastFinishedTime = startTime.getMillis();

            // Returning here skips saveState, so the stored state is unchanged; the finally block
            // still closes the client.
            if (yarnAppList == null || yarnAppList.appList == null) {
                LOG.debug("There are no applications for extraction for the service {}", context.getServiceName());
                return;
            }

            List<YarnRMExtractorRunnable> yarnAppExtractors = Lists.newArrayList();

            for (YarnApp yarnApp : yarnAppList.appList) {
                String applicationId = yarnApp.getId();
                // The listing starts at a finish time, so apps finishing on that boundary come
                // back on the next poll. They are skipped but kept in the new id set so they stay
                // deduplicated next time.
                if (currentState.getLastFinishedAppIds().contains(applicationId)) {
                    LOG.debug("Skipping the application {} as it is already processed.", applicationId);
                    currExportedApps.add(applicationId);
                    continue;
                }
                yarnAppExtractors.add(new YarnRMExtractorRunnable(context, tpCounters, yarnResourceManagerClient, yarnApp));
            }
            if(yarnAppExtractors.size() > 0) {
                LOG.debug("There are {} new applications for extraction for the service {}.", yarnAppExtractors.size(), context.getServiceName());
                List<YarnRMExtractorRunnable.AppExtractionStatus> appExtractionStatuses = null;
                try {
                    // Running the parallel stream from inside this pool makes its tasks use this
                    // pool instead of the common pool. get() waits for every app, and any failure
                    // ends the whole poll.
                    appExtractionStatuses = forkJoinPool.submit(() -> yarnAppExtractors.stream().parallel()
                            .map(appExtractor -> appExtractor.run())
                            .collect(Collectors.toList())).get();
                } catch(Throwable t) {
                    LOG.error("Error encountered in processing the jobs for the service {}", context.getServiceName(), t);
                    // No state is saved, so the next poll repeats the same window. An interrupt
                    // is kept for the caller.
                    if (t instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    return;
                }
                // Now all applications are processed in parallel,
                // Each application is achieving either success state(export successes) or error
                // All successes can be pushed to current finished apps and the finished time update
                // Below is the logic to find out the max success runtime timestamp and min fail timestamp
                LOG.debug("Processing extraction statuses for service {}", context.getServiceName());

                YarnRMExtractorRunnable.AppExtractionStatus firstFaileApplicationExtractionStatus = null;
                List<String> newFailedIds = Lists.newArrayList();
                // The success bound starts at the stored time and the failure bound at the largest
                // time, so with no failures the new time is not held back.
                Long maxSuccesTime = currentState.getLastFinishedTimeForApps();
                Long minFailTime = Long.MAX_VALUE;

                for(YarnRMExtractorRunnable.AppExtractionStatus appExtractionStatus : appExtractionStatuses) {
                    if(appExtractionStatus.isSuccessStatus()) {
                        maxSuccesTime = Math.max(maxSuccesTime, appExtractionStatus.getFinishTime());
                        currExportedApps.add(appExtractionStatus.getId());
                    } else {
                        LOG.debug("Extraction failed for {}.", appExtractionStatus.getId());
                        newFailedIds.add(appExtractionStatus.getId());
                        minFailTime = Math.min(minFailTime, appExtractionStatus.getFinishTime());
                        if(firstFaileApplicationExtractionStatus == null) {
                            firstFaileApplicationExtractionStatus = appExtractionStatus;
                        } else {
                            // Ties do not replace the current entry, so this keeps the failure
                            // with the smallest id.
                            if(appNameComparator.compare(firstFaileApplicationExtractionStatus, appExtractionStatus) > 0) {
                                //Record the first failed application which is sorted by id
                                firstFaileApplicationExtractionStatus = appExtractionStatus;
                            }
                        }
                    }
                }
                // By default success times would be greater than or equal to the start time in hand
                // if case the max of the success times are seen to be less
                // we are taking the initial value itself. This case can surface when there are no success at all
                newLastFinishedTime = Math.max(newLastFinishedTime, maxSuccesTime);
                // At the end, once we have the final new last finished
                // we need to consider the earliest failure time
                // and overlap the success times in case last finished time is greater than that.
                newLastFinishedTime = Math.min(newLastFinishedTime, minFailTime);

            } else {
                LOG.debug("There are no new applications for extraction");
            }

            // The stored time never moves backward, even when a failure finished earlier than it.
            currentState.setLastFinishedTimeForApps(Math.max(currentState.getLastFinishedTimeForApps(), newLastFinishedTime));

            // The id set is replaced, not merged, so only ids seen in this listing are kept. An
            // empty result keeps the previous set.
            if (!currExportedApps.isEmpty()) {
                currentState.setLastFinishedAppIds(currExportedApps);
            }
            //TODO crude save - can be based on time interval as well
            saveState(currentState);
        } finally {
            if (yarnResourceManagerClient != null) {
                closeClient(yarnResourceManagerClient);
            }
        }
    }
}
