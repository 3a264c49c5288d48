/*
 * Mutable bean for one Oozie workflow run that joins the metadata export. As a MetadataElement it
 * inherits source id, name, description and extraction time, and it reports itself as an
 * OPERATION_EXECUTION of the OOZIE service. Entity.getSchemaName writes its @SchemaName value into
 * each record, so renaming that value changes the exported data. The caller sets the actions as a
 * list of OozieWorkflowAction beans.
 */
package com.wellerix.cdx.extractor.model;

import java.util.List;

/**
 * One run of an Oozie workflow with its actions; templateId names the workflow definition. Times
 * are epoch milliseconds.
 */
@SchemaName("OozieWorkflowJob")
public class OozieWorkflowJob extends MetadataElement {
  /**
   * Oozie's own job id, kept apart from the inherited cdxId and name.
   */
  private String jobId;
  private String templateId;
  private String parentId;
  private String appPath;
  private String acl;
  private String conf;
  private String externalId;
  private String user;
  /**
   * Run number as a plain int, 0 if never set.
   */
  private int run;
  private OozieJobStatus status;
  /**
   * Epoch milliseconds like the other times here; 0 if never set.
   */
  private long created;
  private long lastModified;
  private long startTime;
  private long endTime;
  /**
   * Workflow definition kept as one string; it is not parsed.
   */
  private String workflowXml;
  /**
   * Stored by reference: getActions returns this same list, so changes made through it show in
   * this job.
   */
  private List<OozieWorkflowAction> actions;

  /**
   * Fixed for every instance; neither override reads any field.
   */
  @Override
  public EntityType getEntityType() {
    return EntityType.OPERATION_EXECUTION;
  }

  /**
   * Overrides MetadataElement's null default, so every job is tied to the OOZIE service type.
   */
  @Override
  public ServiceType getServiceType() {
    return ServiceType.OOZIE;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public String getTemplateId() {
    return templateId;
  }

  public void setTemplateId(String templateId) {
    this.templateId = templateId;
  }

  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public String getAppPath() {
    return appPath;
  }

  public void setAppPath(String appPath) {
    this.appPath = appPath;
  }

  public String getAcl() {
    return acl;
  }

  public void setAcl(String acl) {
    this.acl = acl;
  }

  public String getConf() {
    return conf;
  }

  public void setConf(String conf) {
    this.conf = conf;
  }

  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public int getRun() {
    return run;
  }

  public void setRun(int run) {
    this.run = run;
  }

  public OozieJobStatus getStatus() {
    return status;
  }

  public void setStatus(OozieJobStatus status) {
    this.status = status;
  }

  public long getCreated() {
    return created;
  }

  public void setCreated(long created) {
    this.created = created;
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public String getWorkflowXml() {
    return workflowXml;
  }

  public void setWorkflowXml(String workflowXml) {
    this.workflowXml = workflowXml;
  }

  public List<OozieWorkflowAction> getActions() {
    return actions;
  }

  public void setActions(List<OozieWorkflowAction> actions) {
    this.actions = actions;
  }
}
