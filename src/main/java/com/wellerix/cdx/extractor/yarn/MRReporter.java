/*
 * Collects the results of one extraction run: running totals of jobs and executions, per-name
 * success and failure counts, start and end timestamps and an outcome flag. Callers mark the
 * start, add counts as work proceeds, then mark the end; toString reports endTime minus startTime
 * as the duration.
 */
package com.wellerix.cdx.extractor.yarn;

import com.google.common.collect.Maps;

import java.util.Map;

public class MRReporter {

  private int numJobs;
  private int numJobExecs;
  private long startTime;
  private long endTime;
  private boolean isSuccess;
  private final Map<String, Integer> serviceNameToSuccessfulJobs = Maps.newConcurrentMap();
  private final Map<String, Integer> serviceNameToFailedJobs = Maps.newConcurrentMap();

  public int getNumJobs() {
    return numJobs;
  }

  public void addJobs(int count){
    numJobs += count;
  }

  public int getNumJobExecs() {
    return numJobExecs;
  }

  public void addJobExecs(int count){
    numJobExecs += count;
  }

  /**
   * A name starts at 1 on its first call and gains 1 on each later call, so three calls with the
   * same name leave 3.
   */
  public void incrementJobSuccessfulCount(String name){
    if (!serviceNameToSuccessfulJobs.containsKey(name)) {
      serviceNameToSuccessfulJobs.put(name, 1);
    } else {
      int currentCount = serviceNameToSuccessfulJobs.get(name);
      serviceNameToSuccessfulJobs.put(name, currentCount+1);
    }
  }
  
  public void incrementJobFailedCount(String name){
    if (!serviceNameToFailedJobs.containsKey(name)) {
      serviceNameToFailedJobs.put(name, 1);
    } else {
      int currentCount = serviceNameToFailedJobs.get(name);
      serviceNameToFailedJobs.put(name, currentCount+1);
    }
  }
  
  public Map<String, Integer> getServiceNameToSuccessfulJobs() {
    return serviceNameToSuccessfulJobs;
  }
  
  public Map<String, Integer> getServiceNameToFailedJobs() {
    return serviceNameToFailedJobs;
  }
  
  public long getStartTime() {
    return startTime;
  }

  public void markStart(){
    this.startTime = System.currentTimeMillis();
  }

  public long getEndTime() {
    return endTime;
  }

  /**
   * The duration in toString assumes markStart ran first. Otherwise startTime is still 0, and the
   * difference equals the current epoch milliseconds.
   */
  public void markEnd(boolean success){
    this.endTime = System.currentTimeMillis();
    this.isSuccess = success;
  }

  public boolean isSuccess(){
    return this.isSuccess;
  }

  private final static String formatString = "%s Jobs extracted = %d, executions extracted = %d, Time taken(ms) = %d";

  public String toString(){
    // Example: success with 12 jobs, 30 executions, start 1000 and end 4500 gives "Successful Jobs
    // extracted = 12, executions extracted = 30, Time taken(ms) = 3500".
    return String.format(formatString, this.isSuccess?"Successful":"Unsuccessful", numJobs, numJobExecs, (endTime-startTime));
  }

}
