// Stand-in for the maker's cdh-client LogAggregationStatus: the YARN log aggregation states, named
// as YARN names them.
package com.wellerix.cmf.cdhclient.common.yarn;

public enum LogAggregationStatus {
  DISABLED, NOT_START, RUNNING, RUNNING_WITH_FAILURE, SUCCEEDED, FAILED, TIME_OUT
}
