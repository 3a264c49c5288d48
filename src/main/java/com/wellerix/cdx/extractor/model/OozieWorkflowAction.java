/*
 * Plain mutable bean for one workflow action: each field has a matching getter and setter, and no
 * method checks or converts values. The nested Status enum types the status field, while fields
 * such as externalStatus stay raw strings.
 */
package com.wellerix.cdx.extractor.model;

/**
 * One action of an Oozie workflow run. Times are epoch milliseconds, 0 when Oozie has none.
 */
public class OozieWorkflowAction {
  /**
   * Same names as Oozie's WorkflowAction.Status, which is mapped here by name.
   */
  public enum Status {
    /**
     * Enum.valueOf on a name outside these twelve constants throws IllegalArgumentException, so a
     * status Oozie adds needs a constant here before it can be mapped.
     */
    PREP,
    RUNNING,
    OK,
    ERROR,
    USER_RETRY,
    START_RETRY,
    START_MANUAL,
    DONE,
    END_RETRY,
    END_MANUAL,
    KILLED,
    FAILED
  }

  private String id;
  /**
   * Configuration text kept as one string; nothing here parses it.
   */
  private String conf;
  private String consoleUri;
  private String cred;
  private String data;
  private String errorCode;
  private String errorMessage;
  /**
   * A single string, not a list; this class does not split it.
   */
  private String externalChildIDs;
  private String externalId;
  private String externalStatus;
  private String name;
  /**
   * Plain int, 0 when never set.
   */
  private int retries;
  private String stats;
  /**
   * Null until set; there is no default status.
   */
  private Status status;
  private String trackerUri;
  private String transition;
  private String type;
  /**
   * The three user-retry settings are plain ints and read as 0 when never set.
   */
  private int userRetryCount;
  private int userRetryInterval;
  private int userRetryMax;
  /**
   * 0 means Oozie reported no time, so readers must not treat 0 as the epoch start.
   */
  private long startTime;
  private long endTime;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getConf() {
    return conf;
  }

  public void setConf(String conf) {
    this.conf = conf;
  }

  public String getConsoleUri() {
    return consoleUri;
  }

  public void setConsoleUri(String consoleUri) {
    this.consoleUri = consoleUri;
  }

  public String getCred() {
    return cred;
  }

  public void setCred(String cred) {
    this.cred = cred;
  }

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getExternalChildIDs() {
    return externalChildIDs;
  }

  public void setExternalChildIDs(String externalChildIDs) {
    this.externalChildIDs = externalChildIDs;
  }

  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  public String getExternalStatus() {
    return externalStatus;
  }

  public void setExternalStatus(String externalStatus) {
    this.externalStatus = externalStatus;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getRetries() {
    return retries;
  }

  public void setRetries(int retries) {
    this.retries = retries;
  }

  public String getStats() {
    return stats;
  }

  public void setStats(String stats) {
    this.stats = stats;
  }

  public Status getStatus() {
    return status;
  }

  /**
   * Accepts null and any value; no check against the previous status is made.
   */
  public void setStatus(Status status) {
    this.status = status;
  }

  public String getTrackerUri() {
    return trackerUri;
  }

  public void setTrackerUri(String trackerUri) {
    this.trackerUri = trackerUri;
  }

  public String getTransition() {
    return transition;
  }

  public void setTransition(String transition) {
    this.transition = transition;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public int getUserRetryCount() {
    return userRetryCount;
  }

  public void setUserRetryCount(int userRetryCount) {
    this.userRetryCount = userRetryCount;
  }

  public int getUserRetryInterval() {
    return userRetryInterval;
  }

  public void setUserRetryInterval(int userRetryInterval) {
    this.userRetryInterval = userRetryInterval;
  }

  public int getUserRetryMax() {
    return userRetryMax;
  }

  public void setUserRetryMax(int userRetryMax) {
    this.userRetryMax = userRetryMax;
  }

  public long getStartTime() {
    return startTime;
  }

  /**
   * Stores the value as given with no conversion: the caller supplies epoch milliseconds, or 0 for
   * no time.
   */
  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  /**
   * endTime is not checked against startTime; either may be 0 on its own.
   */
  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }
}
