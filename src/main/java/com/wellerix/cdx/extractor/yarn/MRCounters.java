/*
 * Holds per-service extraction statistics exposed over JMX through MRExtractorMXBean. Each getter
 * hands out the live map, so a JMX read sees the values from the latest updateCounters call. The
 * job, execution, time and flag maps are keyed by service name and updated in place. The two
 * successful/failed job maps are replaced wholesale by the maps passed in.
 */
package com.wellerix.cdx.extractor.yarn;

import com.google.common.collect.Maps;

import java.util.Map;

public class MRCounters implements MRExtractorMXBean {
  private Map<String,Integer> serviceNameToSuccessfulJobs;
  private Map<String,Integer> serviceNameToFailedJobs;
  private final Map<String, Long> serviceNameToJob = Maps.newConcurrentMap();
  private final Map<String, Long> serviceNameToJobExecs = Maps.newConcurrentMap();
  private final Map<String, Long> serviceNameToLastExecTime = Maps.newConcurrentMap();
  private final Map<String, Boolean> serviceNameToSuccessFlag = Maps.newConcurrentMap();

  public MRCounters() {
    serviceNameToSuccessfulJobs = Maps.newConcurrentMap();
    serviceNameToFailedJobs = Maps.newConcurrentMap();
  }
  
  @Override
  public Map<String, Long> getMRServiceToJob() {
    return serviceNameToJob;
  }

  @Override
  public Map<String, Long> getMRServiceToJobExecutions() {
    return serviceNameToJobExecs;
  }

  @Override
  public Map<String, Long> getMRServiceToLastExecutionTime() {
    return serviceNameToLastExecTime;
  }

  @Override
  public Map<String, Boolean> getMRServiceToSuccessFlag() {
    return serviceNameToSuccessFlag;
  }

  @Override
  public Map<String, Integer> getServiceNameToSuccessfulJobs() {
    return serviceNameToSuccessfulJobs;
  }
  
  @Override
  public Map<String, Integer> getServiceNameToFailedJobs() {
    return serviceNameToFailedJobs;
  }

  /**
   * Records one run for the named service. The four scalar values overwrite that service's earlier
   * entries and leave other services' entries as they are.
   */
  public synchronized void updateCounters(String name, long numJobs, long numJobExecs,
      long lastExecutionTime, boolean successFlag, 
      Map<String,Integer> successfulJobs,
      Map<String,Integer> failedJobs) {
    serviceNameToJob.put(name, numJobs);
    serviceNameToJobExecs.put(name, numJobExecs);
    serviceNameToLastExecTime.put(name, lastExecutionTime);
    serviceNameToSuccessFlag.put(name, successFlag);
    // These two maps are taken by reference, not merged, so their contents afterwards are whatever
    // the caller's maps hold.
    serviceNameToSuccessfulJobs = successfulJobs;
    serviceNameToFailedJobs = failedJobs;
  }

}
