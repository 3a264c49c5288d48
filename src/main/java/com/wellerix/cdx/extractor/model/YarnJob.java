package com.wellerix.cdx.extractor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * A MapReduce job as the JobHistory server lists it (its name binds to the inherited name), with
 * the job configuration added. Times are epoch milliseconds; the other JobHistory fields are not
 * kept.
 */
@SchemaName("YarnJob")
@JsonIgnoreProperties(ignoreUnknown = true)
public class YarnJob extends MetadataElement {
  private String id;
  private String templateId;
  private long startTime;
  private long finishTime;
  private Map<String, String> jobConf;

  @Override
  public EntityType getEntityType() {
    return EntityType.OPERATION_EXECUTION;
  }

  @Override
  public ServiceType getServiceType() {
    return ServiceType.YARN;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTemplateId() {
    return templateId;
  }

  public void setTemplateId(String templateId) {
    this.templateId = templateId;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getFinishTime() {
    return finishTime;
  }

  public void setFinishTime(long finishTime) {
    this.finishTime = finishTime;
  }

  public Map<String, String> getJobConf() {
    return jobConf;
  }

  public void setJobConf(Map<String, String> jobConf) {
    this.jobConf = jobConf;
  }
}
