package com.wellerix.cdx.extractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.google.common.base.Preconditions;
import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * A base class for CM service extractor factories.
 */
public abstract class AbstractCmServiceExtractorFactory
    implements CmServiceExtractorFactory {

  /**
   * Keyed by service name. updateStats needs an entry for the task's service, so
   * createStatsIfAbsent must run for that name before its wrapped task runs.
   */
  protected final Map<String, ServiceExtractionStats> stats = Maps.newHashMap();
  // The services whose wrapped tasks are running now, once per running task.
  private final Multiset<String> running = ConcurrentHashMultiset.create();

  @Override
  public List<Runnable> getTasks(CmApiClient cmApiClient, ApiCluster apiCluster,
      ApiService apiService, HadoopConfiguration config) {
    List<Runnable> tasks = Lists.newArrayList();
    tasks.addAll(getServiceExtractionTasks(cmApiClient, apiCluster, apiService, config));
    return tasks;
  }

  /**
   * Return the extraction tasks for a CM service.
   */
  protected abstract List<Runnable> getServiceExtractionTasks(CmApiClient cmApiClient,
      ApiCluster apiCluster, ApiService apiService, HadoopConfiguration config);

  @Override
  public Map<String, ServiceExtractionStats> getStats() {
    return stats;
  }

  /**
   * Useful for wrapping service-specific Runnables, finding out when those tasks
   * are running, and maintaining statistics on execution.
   */
  protected Runnable wrapExtractionTask(final String serviceName,
      final ServiceExtractionTask task) {
    return new Runnable() {
      @Override
      public void run() {
        long start = Instant.now().getMillis();
        running.add(serviceName);
        try {
          AbstractExtractorState state = task.run();
          long end = Instant.now().getMillis();
          updateStats(state, start, end, serviceName);
        } finally {
          running.remove(serviceName);
        }
      }
    };
  }

  private void updateStats(AbstractExtractorState state, long start, long end,
      String serviceName) {
    ServiceExtractionStats s = stats.get(serviceName);
    // Throws NullPointerException when createStatsIfAbsent was never called for this service name.
    Preconditions.checkNotNull(s);
    s.setLastExtractionStart(start);
    s.setLastExtractionDuration(end - start);
    // Overwritten with the latest task's finish time, whether or not it is larger than the stored
    // value.
    s.setMaxFinishTime(state.getLastFinishedTime());
    // Running mean, computed before numExtractions is incremented. For example, 2 runs averaging
    // 100 ms plus a 400 ms run give (2*100 + 400) / 3 = 200.
    s.setAverageDuration((s.getNumExtractions() * s.getAverageDuration() +
        s.getLastExtractionDuration()) / (s.getNumExtractions() + 1));
    s.setNumExtractions(s.getNumExtractions() + 1);
  }

  @Override
  public boolean isReadyForShutdown(long lastActivityTime) {
    // For each service type, check if a task is currently running, or
    // if any one of the tasks has finished after the given lastActivity time.
    // If yes, return false.
    if (!running.isEmpty()) {
      return false;
    }
    for (ServiceExtractionStats s : stats.values()) {
      // A service also blocks shutdown if its last finish or its last start is at or after
      // lastActivityTime. With nothing running and an empty map the method returns true.
      if (s.getMaxFinishTime() < lastActivityTime &&
          s.getLastExtractionStart() < lastActivityTime) {
        continue;
      } else {
        return false;
      }
    }
    return true;
  }

  protected void createStatsIfAbsent(String serviceName) {
    if (!stats.containsKey(serviceName)) {
      ServiceExtractionStats s = new ServiceExtractionStats();
      s.setNumExtractions(0);
      s.setAverageDuration(0.0f);
      stats.put(serviceName, s);
    }
  }
}
