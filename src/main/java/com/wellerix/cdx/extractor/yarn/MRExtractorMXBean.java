/*
 * JMX interface for the MapReduce extractor counters; NAME is the ObjectName string they are
 * registered under, and each getter surfaces as an attribute.
 */
package com.wellerix.cdx.extractor.yarn;

import java.util.Map;

public interface MRExtractorMXBean {
  String NAME = "com.wellerix.extractor:type=MRExtractorMXBean";

  Map<String, Long> getMRServiceToJob();

  Map<String, Long> getMRServiceToJobExecutions();

  Map<String, Long> getMRServiceToLastExecutionTime();

  Map<String, Boolean> getMRServiceToSuccessFlag();
  
  Map<String,Integer> getServiceNameToSuccessfulJobs();
  
  Map<String,Integer> getServiceNameToFailedJobs();
}
