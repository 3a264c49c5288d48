/*
 * Bean that Jackson fills from a ResourceManager application listing, ignoring fields it does not
 * hold; the bean is then written with Java serialization. The nested YarnAppAttempt follows the
 * same pattern and is also Serializable, so writing an app along with its attempts does not fail
 * on them. Both classes fix serialVersionUID at 1, so older serialized data stays readable only
 * while field changes remain compatible.
 */
package com.wellerix.cdx.extractor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * An application as the ResourceManager lists it, with its attempts. It is written to the app
 * report with Java serialization. Times are epoch milliseconds; the other ResourceManager fields
 * are not kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class YarnApp implements Serializable {
  /**
   * Fixed at 1 so serialized reports stay readable across builds; change it only when a field
   * change breaks compatibility.
   */
  private static final long serialVersionUID = 1L;

  /**
   * One attempt of the application, as the ResourceManager's appattempts list gives it.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class YarnAppAttempt implements Serializable {
    /**
     * The nested class keeps its own version number, and the same rule applies to it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * id and appAttemptId are separate fields, each filled only from the JSON property of the same
     * name.
     */
    private String id;
    private String appAttemptId;
    /**
     * Epoch milliseconds; 0 if the JSON lacks it.
     */
    private long startTime;
    private long finishedTime;
    private String containerId;
    private String nodeHttpAddress;
    private String nodeId;
    private String logsLink;

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public String getAppAttemptId() {
      return appAttemptId;
    }

    public void setAppAttemptId(String appAttemptId) {
      this.appAttemptId = appAttemptId;
    }

    public long getStartTime() {
      return startTime;
    }

    public void setStartTime(long startTime) {
      this.startTime = startTime;
    }

    public long getFinishedTime() {
      return finishedTime;
    }

    public void setFinishedTime(long finishedTime) {
      this.finishedTime = finishedTime;
    }

    public String getContainerId() {
      return containerId;
    }

    public void setContainerId(String containerId) {
      this.containerId = containerId;
    }

    public String getNodeHttpAddress() {
      return nodeHttpAddress;
    }

    public void setNodeHttpAddress(String nodeHttpAddress) {
      this.nodeHttpAddress = nodeHttpAddress;
    }

    public String getNodeId() {
      return nodeId;
    }

    public void setNodeId(String nodeId) {
      this.nodeId = nodeId;
    }

    public String getLogsLink() {
      return logsLink;
    }

    public void setLogsLink(String logsLink) {
      this.logsLink = logsLink;
    }
  }

  private String id;
  private String user;
  /**
   * Named startedTime, unlike the attempt's startTime. Jackson matches on this exact name, and
   * ignoreUnknown drops any differently named property without error, leaving 0.
   */
  private long startedTime;
  private long finishedTime;
  /**
   * Kept as the raw string rather than an enum, so any value the ResourceManager sends is
   * accepted.
   */
  private String logAggregationStatus;
  /**
   * Filled only from a property named yarnAppAttemptList; the list's own class must also be
   * serializable, or writing the report fails.
   */
  private List<YarnAppAttempt> yarnAppAttemptList;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public long getStartedTime() {
    return startedTime;
  }

  public void setStartedTime(long startedTime) {
    this.startedTime = startedTime;
  }

  public long getFinishedTime() {
    return finishedTime;
  }

  public void setFinishedTime(long finishedTime) {
    this.finishedTime = finishedTime;
  }

  public String getLogAggregationStatus() {
    return logAggregationStatus;
  }

  public void setLogAggregationStatus(String logAggregationStatus) {
    this.logAggregationStatus = logAggregationStatus;
  }

  public List<YarnAppAttempt> getYarnAppAttemptList() {
    return yarnAppAttemptList;
  }

  public void setYarnAppAttemptList(List<YarnAppAttempt> yarnAppAttemptList) {
    this.yarnAppAttemptList = yarnAppAttemptList;
  }
}
