// Stand-in for the maker's cdh-client ApplicationReport: the part of a YARN application report the
// callers read.
package com.wellerix.cmf.cdhclient.common.yarn;

public class ApplicationReport {
  public LogAggregationStatus logAggregationStatus;

  public ApplicationReport(LogAggregationStatus logAggregationStatus) {
    this.logAggregationStatus = logAggregationStatus;
  }
}
