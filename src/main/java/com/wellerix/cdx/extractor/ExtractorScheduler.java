/*
 * Polls every registered task factory for new extraction work and runs that work on a fixed-size
 * daemon thread pool. A single-thread scheduled executor runs the poller, which drops finished
 * entries from the running-task map, passes that map's keys to each factory, and submits whatever
 * tasks come back. After each poll the wrapper rereads the configured period and reschedules
 * itself if it changed. start must run before poll, updatePollPeriod or runExtraction, since they
 * use the executors and poller it creates.
 */
package com.wellerix.cdx.extractor;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Scheduler of metadata extractions.
 */
@Component("extractorScheduler")
public class ExtractorScheduler {
  private static final Logger LOG = LoggerFactory.getLogger(ExtractorScheduler.class);

  /**
   * Warnings whose root cause is an IOException go through this logger, set up with a 30-minute
   * duration, while all other warnings go straight to LOG.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  @VisibleForTesting
  private final CdhExtractorOptions options;
  private final List<ExtractionTaskFactory> factories;

  private ExecutorService extractorExecutor;
  private ScheduledExecutorService pollerExecutor;
  /**
   * Keys are the unwrapped task runnables and values their futures; in normal use only poll
   * touches this plain HashMap, and poll runs on the single poller thread.
   */
  private Map<Runnable, Future<?>> currentlyRunningTasks;
  private Future<?> pollTask;
  private Runnable poller;
  /**
   * Period in seconds currently scheduled, compared with the options after every poll to spot a
   * change.
   */
  private long lastPollPeriod;

  @Autowired
  public ExtractorScheduler(CdhExtractorOptions options, List<ExtractionTaskFactory> factories) {
    this.options = options;
    this.factories = factories;
    this.currentlyRunningTasks = Maps.newHashMap();
    this.lastPollPeriod = options.getExtractorPollPeriodSecs();
  }

  /**
   * Starts the scheduler.
   */
  @PostConstruct
  public void start() {
    // Catching Throwable matters because a fixed-rate task that throws is never run again, so one
    // failing poll would otherwise stop all later polls.
    poller = new RefreshPollPeriod(this, new Runnable() {
      @Override
      public void run() {
        try {
          poll();
        } catch (Throwable t) {
          LOG.warn("Error in scheduled task.", t);
        }
      }
    });

    extractorExecutor = Executors.newFixedThreadPool(
        options.getExtractorThreadPoolSize(),
        new ThreadFactoryBuilder()
            .setDaemon(true)
            .setNameFormat("[ExtractorServiceExecutor-%d]")
            .build());

    pollerExecutor = Executors.newScheduledThreadPool(
        1,
        new ThreadFactoryBuilder()
            .setDaemon(true)
            .setNameFormat("ExtractorServicePoller-%d")
            .build());
    // Zero initial delay, so the first poll runs as soon as the scheduler starts.
    pollTask = pollerExecutor.scheduleAtFixedRate(poller, 0,
        lastPollPeriod, TimeUnit.SECONDS);
  }

  /**
   * Stops the scheduler.
   */
  @PreDestroy
  public void stop() {
    if (extractorExecutor != null) {
      // shutdownNow interrupts running extractions rather than waiting; the null checks cover stop
      // being called before start.
      extractorExecutor.shutdownNow();
    }
    if (pollerExecutor != null) {
      pollerExecutor.shutdownNow();
    }
  }

  @VisibleForTesting
  long getPollPeriod() {
    return lastPollPeriod;
  }

  @VisibleForTesting
  void updatePollPeriod(long newPollPeriod) {
    this.lastPollPeriod = newPollPeriod;
    // cancel(false) lets a poll in progress finish, and this method is itself called from inside
    // the poller's run. The new schedule has zero delay, so going from 60 to 30 seconds polls at
    // once and then every 30 seconds.
    this.pollTask.cancel(false);
    this.pollTask = pollerExecutor.scheduleAtFixedRate(poller, 0,
        newPollPeriod, TimeUnit.SECONDS);
  }

  /**
   * Invoked periodically to update the state if needed and submit more
   * extraction tasks.
   */
  @VisibleForTesting
  void poll() {
    // Done first so that finished tasks no longer appear in the key set the factories see.
    removeCompletedTasks();

    List<Runnable> tasks = Lists.newArrayList();
    for (ExtractionTaskFactory factory : factories) {
      try {
        // Each factory sees the live key set; an exception from one factory is logged and the
        // remaining factories are still asked.
        List<Runnable> factoryTasks = factory.getTasks(currentlyRunningTasks.keySet());
        if (factoryTasks != null && !factoryTasks.isEmpty()) {
          tasks.addAll(factoryTasks);
        }
      } catch (Exception e) {
        if (Throwables.getRootCause(e) instanceof IOException) {
          THROTTLING_LOGGER.warn("Exception while processing extractor factory " +
              factory.getClass().getName(), e);
        } else {
          LOG.warn("Exception while processing extractor factory " + factory.getClass().getName(), e);
        }
      }
    }

    if (tasks.isEmpty()) {
      LOG.info("No extraction tasks to execute in this iteration.");
      return;
    }

    int numTasksSubmitted = 0;
    for (Runnable task : tasks) {
      // A task equal to one already in the map replaces the earlier future, so only the newest one
      // is tracked.
      currentlyRunningTasks.put(task, submit(task));
      numTasksSubmitted++;
    }

    LOG.debug("Submitted {} extraction tasks.", numTasksSubmitted);
  }

  private void removeCompletedTasks() {
    Iterator<Map.Entry<Runnable, Future<?>>> itr = currentlyRunningTasks.entrySet().iterator();
    while (itr.hasNext()) {
      Future<?> f = itr.next().getValue();
      if (f.isDone()) {
        itr.remove();
      }
    }
  }

  @VisibleForTesting
  Future<?> submit(Runnable extractionTask) {
    // The wrapper catches Exception, so the future completes normally even when the task fails;
    // the map keeps the unwrapped task as its key.
    ErrorLoggingRunnable task = new ErrorLoggingRunnable(extractionTask);
    return extractorExecutor.submit(task);
  }

  /**
   * Indicates if the extractor scheduler and the extractors are in a state suitable for a shutdown.
   *
   * @param lastActivityTime last time activity seen on "this" extractor.
   * @return true if shutdown is allowed, false otherwise.
   */
  public boolean isReadyForShutdown(long lastActivityTime) {
    // check each factory for readiness.
    for (ExtractionTaskFactory factory : factories) {
      // Stops at the first factory that is not ready, returns false, and triggers an extra poll so
      // readiness can be rechecked.
      if (!factory.isReadyForShutdown(lastActivityTime)) {
        // ensure we run additional extraction task runs to check readiness.
        runExtraction();
        return false;
      }
    }
    return true;
  }

  /**
   * Run an extraction (useful to ensure updated readiness state)
   */
  @VisibleForTesting
  void runExtraction() {
    // One-shot run on the same single poller thread, in addition to the fixed-rate schedule, so it
    // may also refresh the period.
    pollerExecutor.schedule(poller, 0L, TimeUnit.SECONDS);
  }

  private static class ErrorLoggingRunnable implements Runnable {
    private final Runnable task;

    ErrorLoggingRunnable(Runnable task) {
      this.task = task;
    }

    @Override
    public void run() {
      try {
        task.run();
      } catch (Exception e) {
        if (Throwables.getRootCause(e) instanceof IOException) {
          THROTTLING_LOGGER.warn("Error running extraction task.", e);
        } else {
          // e appears twice: once to fill the second placeholder and once as the trailing
          // throwable so SLF4J logs the stack trace.
          LOG.warn("Error running extraction task {} : {}", task, e, e);
        }
      }
    }
  }

  /**
   * This class REFRESHES the poll period if necessary after every run.
   */
  @VisibleForTesting
  static class RefreshPollPeriod implements Runnable {
    private final Runnable task;
    private ExtractorScheduler service;

    RefreshPollPeriod(ExtractorScheduler service, Runnable task) {
      this.service = service;
      this.task = task;
    }

    @Override
    public void run() {
      // Run the task first
      task.run();

      // Then refresh the options and change the period if necessary
      long newPollPeriod = service.options.getExtractorPollPeriodSecs();
      // The task it wraps catches Throwable, so this check runs after every poll and a changed
      // setting takes effect right after the current poll.
      if (newPollPeriod != service.lastPollPeriod) {
        service.updatePollPeriod(newPollPeriod);
      }
    }
  }
}
