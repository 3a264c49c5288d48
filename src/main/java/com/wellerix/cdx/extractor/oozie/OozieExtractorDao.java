/*
 * Converts one Oozie workflow job into an OozieWorkflowJob record and sends it through the CDX
 * exporter taken from the context. extractWorkflow is the entry point: createWorkflow first
 * fetches the workflow definition XML from the Oozie server, then copies the job's fields and each
 * of its actions into the record, and publish hands it to the exporter before two reporter
 * counters are incremented. Identity values come from the context's id generator, with the
 * instance id derived from the Oozie job id and the template id from the definition XML.
 */
package com.wellerix.cdx.extractor.oozie;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.model.OozieJobStatus;
import com.wellerix.cdx.extractor.model.OozieWorkflowAction;
import com.wellerix.cdx.extractor.model.OozieWorkflowJob;
import com.wellerix.cdx.extractor.model.Service;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.oozie.client.OozieClient;
import org.apache.oozie.client.OozieClientException;
import org.apache.oozie.client.WorkflowAction;
import org.apache.oozie.client.WorkflowJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OozieExtractorDao converts Oozie workflow jobs, together with their actions and workflow definition,
 * into OozieWorkflowJob records and sends them through the CDX exporter.
 */
class OozieExtractorDao {
  private static final Logger LOG = LoggerFactory.getLogger(OozieExtractorDao.class);

  private final OozieClient oozieClient;
  private final OozieIdGenerator oozieIdGenerator;
  private final Service source;
  /**
   * Shared with the rest of the extractor through the context; OozieExtractor.run closes it in its
   * finally block, so this DAO must not be used after a run ends.
   */
  private CdxExporter<OozieWorkflowJob> exporter;

  public OozieExtractorDao(OozieExtractorContext context, OozieClient oozieClient) {
    this.oozieIdGenerator = context.getOozieIdGenerator();
    this.source = context.getService();
    this.oozieClient = oozieClient;
    this.exporter = context.getCdxExporter();
  }

  /**
   * Any exception from building or publishing propagates to OozieExtractor, which records the job
   * id in its error map for a later retry; the reporter counters are only incremented after
   * publish returns.
   */
  void extractWorkflow(WorkflowJob workflowJob, OozieExtractorReporter reporter)
      throws OozieClientException {
    LOG.debug("Extracting workflow {}", workflowJob.getId());
    publish(createWorkflow(workflowJob));
    reporter.incrementWorkflow();
    reporter.incrementWorkflowInstance();
  }

  private OozieWorkflowJob createWorkflow(WorkflowJob workflowJob) {
    // The definition is fetched before anything is built, so a failure to read it aborts this job
    // before any record is sent.
    String xmlTemplate = getTemplate(workflowJob);
    OozieWorkflowJob job = new OozieWorkflowJob();
    job.setAcl(workflowJob.getAcl());
    job.setAppPath(workflowJob.getAppPath());
    job.setConf(workflowJob.getConf());
    // Created, end, start and last-modified times are dereferenced without null checks, so all
    // four must be set; OozieExtractor only passes jobs whose status is not RUNNING, PREP or
    // SUSPENDED.
    job.setCreated(workflowJob.getCreatedTime().getTime());
    job.setEndTime(workflowJob.getEndTime().getTime());
    job.setExternalId(workflowJob.getExternalId());
    job.setCdxId(oozieIdGenerator.generateWorkflowInstIdentity(source, workflowJob.getId()));
    job.setJobId(workflowJob.getId());
    job.setLastModified(workflowJob.getLastModifiedTime().getTime());
    job.setName(workflowJob.getAppName());
    job.setParentId(workflowJob.getParentId());
    job.setRun(workflowJob.getRun());
    job.setSourceId(source.getCdxId());
    job.setStartTime(workflowJob.getStartTime().getTime());
    // The status is mapped by enum constant name, so a name absent from OozieJobStatus makes
    // valueOf throw IllegalArgumentException, which the caller counts as an error.
    job.setStatus(OozieJobStatus.valueOf(workflowJob.getStatus().name()));
    // The template id is derived from the full definition XML text rather than from the job id.
    job.setTemplateId(oozieIdGenerator.generateWorkflowIdentity(source, xmlTemplate));
    job.setUser(workflowJob.getUser());
    job.setWorkflowXml(xmlTemplate);

    Collection<WorkflowAction> workflowActions = workflowJob.getActions();
    List<OozieWorkflowAction> actions = Lists.newArrayList();
    for (WorkflowAction workflowAction : workflowActions) {
      OozieWorkflowAction action = new OozieWorkflowAction();
      action.setId(workflowAction.getId());
      action.setConf(workflowAction.getConf());
      action.setConsoleUri(workflowAction.getConsoleUrl());
      action.setCred(workflowAction.getCred());
      action.setData(workflowAction.getData());
      action.setErrorCode(workflowAction.getErrorCode());
      action.setErrorMessage(workflowAction.getErrorMessage());
      action.setExternalChildIDs(workflowAction.getExternalChildIDs());
      action.setExternalStatus(workflowAction.getExternalStatus());
      action.setName(workflowAction.getName());
      action.setRetries(workflowAction.getRetries());
      action.setStats(workflowAction.getStats());
      action.setStatus(OozieWorkflowAction.Status.valueOf(workflowAction.getStatus().name()));
      action.setTrackerUri(workflowAction.getTrackerUri());
      action.setTransition(workflowAction.getTransition());
      action.setType(workflowAction.getType());
      action.setUserRetryCount(workflowAction.getUserRetryCount());
      action.setUserRetryInterval(workflowAction.getUserRetryInterval());
      action.setUserRetryMax(workflowAction.getUserRetryMax());
      // Action times are copied only when present; otherwise the record keeps its default value
      // for that field.
      if (workflowAction.getEndTime() != null) {
        action.setEndTime(workflowAction.getEndTime().getTime());
      }
      if (workflowAction.getStartTime() != null) {
        action.setStartTime(workflowAction.getStartTime().getTime());
      }
      action.setExternalId(workflowAction.getExternalId());
      actions.add(action);
    }
    job.setActions(actions);
    return job;
  }

  private void publish(OozieWorkflowJob job) {
    exporter.send(job);
  }

  private String getTemplate(WorkflowJob workflowJob) {
    try {
      return oozieClient.getJobDefinition(workflowJob.getId());
    } catch (OozieClientException e) {
      // Wrapping as unchecked keeps createWorkflow free of checked exceptions; OozieExtractor
      // catches Exception around extraction and still records the job as an error.
      throw new RuntimeException(e);
    }
  }
}
