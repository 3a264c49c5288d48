package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.extractor.model.YarnJob;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * List of jobs returned by the Yarn History Server.
 */
class YarnJobList {

  /**
   * Bound from the history server's "job" array. It can be null, which the poller checks before
   * use.
   */
  @JsonProperty("job")
  public List<YarnJob> jobList;

  private void setJobs(YarnJobList jobs) {
    this.jobList = jobs != null? jobs.jobList : null;
  }

}
