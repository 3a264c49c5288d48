package com.wellerix.cdx.extractor.oozie;

import com.wellerix.cdx.extractor.AbstractExtractorState;
import com.wellerix.cdx.extractor.ServiceExtractionTask;
import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.oozie.ErrorCode;
import org.apache.oozie.client.AuthOozieClient;
import org.apache.oozie.client.OozieClient;
import org.apache.oozie.client.OozieClientException;
import org.apache.oozie.client.WorkflowJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OozieExtractor extracts the workflows from Oozie by calling getJobsInfo with an empty filter.
 * It detects all new applications and publishes the entire workflow
 * for each workflow that has finished.  When a previous run encountered workflows that are not finished/failed/succeeded yet
 * this class will attempt to re-extract those workflows.
 * <p/>
 * During processing of the call to getJobInfo, if an exception occurs for a particular
 * applicationId, that application id is skipped for the current run and a subsequent run of the extractor
 * will attempt to extract that applicationId.
 */
public class OozieExtractor implements ServiceExtractionTask {
  private static final Logger LOG = LoggerFactory.getLogger(OozieExtractor.class);
  private static TelemetryPublisherCountersMap tpCounters = TelemetryPublisherCountersMap.getInstance();

  @VisibleForTesting
  static final String OOZIE_CLIENT_FILTER = "";

  private final OozieExtractorContext context;
  private final String oozieClientUrl;
  private final OozieClient oozieClient;
  @VisibleForTesting
  final int pageSize;
  private OozieExtractorState state;
  private OozieExtractorDao extractorDao;
  private String leftBoundWorkflowId;
  // The first workflowId that was extracted during this run
  private String firstExtractedWorkflowId;

  public OozieExtractor(OozieExtractorContext context) {
    this(context, context.getOptions().getExtractorOoziePageSize(),
        new AuthOozieClient(context.getOozieClientUrl() + "/oozie"), null);
  }

  @VisibleForTesting
  OozieExtractor(OozieExtractorContext context, int pageSize, OozieClient oozieClient,
                 OozieExtractorDao extractorDao) {
    this.context = context;
    this.pageSize = pageSize;
    this.oozieClient = oozieClient;
    this.oozieClientUrl = oozieClient.getOozieUrl();
    this.extractorDao = extractorDao;
    Preconditions.checkArgument(pageSize > 1, "Page size must be greater than one.");
  }

  @Override
  public AbstractExtractorState run() {
    String streamName = context.getCdxExporter().getStreamName();
    try {
      // State is saved after each phase, so a failure in a later phase keeps the progress of the
      // earlier ones.
      loadState();
      extractorDao = new OozieExtractorDao(context, oozieClient);

      reExtractErrors();
      saveState();

      reExtractUnfinishedWorkflows();
      saveState();

      extractWorkflows();
      saveState();
      tpCounters.get(streamName).incrementIngestSuccessCount();
      return state;
    } catch (Exception ex) {
      LOG.error("Error extracting Oozie workflows.", ex);
      tpCounters.get(streamName).incrementIngestFailCount();
      throw new RuntimeException(ex);
    } finally {
      // The exporter is closed on every path, including failure, after waiting up to the
      // configured shutdown seconds.
      context.getCdxExporter().close(context.getOptions().getExporterShutdownSeconds(), TimeUnit.SECONDS);
    }
  }

  @VisibleForTesting
  void loadState() {
    // try to load saved state
    state = context.getStateStore().load(OozieExtractorState.class, oozieClientUrl);
    if (state == null) {
      state = new OozieExtractorState();
      state.setUnfinishedWorkflowIds(Sets.<String>newHashSet());
    }
    // Loaded state may lack an errors map even when it exists, so it is filled in separately from
    // the unfinished set.
    if (state.getErrors() == null) {
      state.setErrors(Maps.<String, Integer>newHashMap());
    }
  }

  private void saveState() {
    // A run that extracted nothing keeps the earlier right bound rather than clearing it.
    if (firstExtractedWorkflowId != null) {
      state.setRightBoundWorkflowId(firstExtractedWorkflowId);
    }
    context.getStateStore().save(state, oozieClientUrl);
  }

  @VisibleForTesting
  void extractWorkflows() throws OozieClientException {
    // Reset per run so the newest id reached in this pass becomes the next right bound.
    firstExtractedWorkflowId = null;
    boolean done = false;
    int pageNumber = 0;
    List<WorkflowJob> workflowJobs;
    while (!done) {
      LOG.debug("Requesting page {} of Oozie workflows", pageNumber);
      workflowJobs = getPageOfWorkflows(pageNumber);
      pageNumber++;
      LOG.debug("Found {} Oozie workflows", workflowJobs.size());
      done = extractUnextractedWorkflows(workflowJobs);
    }
    LOG.debug("Done extracting Oozie workflows");
  }

  private boolean extractUnextractedWorkflows(List<WorkflowJob> workflowJobs) throws OozieClientException {
    if (workflowJobs.isEmpty()) {
      return true;
    }
    for (int i = getStartIndex(workflowJobs); i < workflowJobs.size(); i++) {
      WorkflowJob workflowJob = workflowJobs.get(i);
      // Reaching the id saved as the right bound by an earlier run means everything after it was
      // already seen, so paging ends here.
      if (workflowJob.getId().equals(state.getRightBoundWorkflowId())) {
        return true;
      }
      try {
        workflowJob = oozieClient.getJobInfo(workflowJob.getId());
        // Set only after getJobInfo succeeds, so a failing job never becomes the right bound.
        if (firstExtractedWorkflowId == null) {
          firstExtractedWorkflowId = workflowJob.getId();
        }
        processWorkflow(workflowJob);
      } catch (Exception e) {
        LOG.warn("Exception while extracting " + workflowJob.getId(), e);
        addError(workflowJob.getId());
      }
      // Advanced even when the job failed, so the overlapping first entry of the next page is
      // skipped; the failure is retried through the error map instead.
      leftBoundWorkflowId = workflowJob.getId();
    }
    // A short page is the last one; a full page may have more after it.
    if (workflowJobs.size() < pageSize) {
      return true;
    }
    return false;
  }

  private List<WorkflowJob> getPageOfWorkflows(int pageNumber) throws OozieClientException {
    // Oozie indexes from 1, and is inclusive
    int offset = pageNumber * (pageSize - 1) + 1;
    LOG.debug("Getting Oozie workflows {} through {} (inclusive)", offset, offset + pageSize - 1);
    return oozieClient.getJobsInfo(OOZIE_CLIENT_FILTER, offset, pageSize);
  }

  /**
   * Find the starting index into the list of WorkflowJobs based upon the starting
   * bound.
   * <p/>
   * If the list of WorkflowJobs is {W9 W8 W7 W6} and one of the following
   * leftBound applicationId is provided, then the corresponding index into the
   * list of WorkflowJobs should be as follows.
   * <ul>
   * <li> W9 => 1
   * <li> W8 => 2
   * <li> W7 => 3
   * <li> W6 => 4
   * <li> Z => 4
   * </ul>
   *
   * @param workflowJobs The list of WorkflowJobs returned from the Oozie Client
   * @return Returns the start index into WorkflowJobs given the leftBound id.
   */
  @VisibleForTesting
  int getStartIndex(List<WorkflowJob> workflowJobs) {
    if (workflowJobs.isEmpty()) {
      return 0;
    }
    if (leftBoundWorkflowId == null) {
      return 0;
    }
    // Loop over the WorkflowJobs and look for the leftBound applicationId
    for (int index = 0; index < workflowJobs.size(); index++) {
      WorkflowJob workflowJob = workflowJobs.get(index);
      // WorkflowJob is found, so the start index is index+1
      if (workflowJob.getId().equals(leftBoundWorkflowId)) {
        return index + 1;
      }
    }
    // When the bound is not on this page, the whole page is treated as already processed.
    return workflowJobs.size();
  }

  private void processWorkflow(WorkflowJob workflowJob) throws OozieClientException {
    if (isWorkflowFinished(workflowJob)) {
      LOG.debug("Extracting Oozie workflow {}", workflowJob.getId());
      extractorDao.extractWorkflow(workflowJob, context.getReporter());
      // Max keeps the last finished time from moving backwards when older jobs are extracted
      // later.
      state.setLastFinishedTime(Math.max(state.getLastFinishedTime(), workflowJob.getEndTime().getTime()));
    } else {
      LOG.debug("adding unfinished workflow {} to be re-extracted later", workflowJob.getId());
      state.getUnfinishedWorkflowIds().add(workflowJob.getId());
    }
  }

  private boolean isWorkflowFinished(WorkflowJob workflowJob) {
    // RUNNING, PREP and SUSPENDED count as unfinished; every other status is extracted now.
    return !(WorkflowJob.Status.RUNNING.equals(workflowJob.getStatus())
        || WorkflowJob.Status.PREP.equals(workflowJob.getStatus())
        || WorkflowJob.Status.SUSPENDED.equals(workflowJob.getStatus()));
  }

  @VisibleForTesting
  void reExtractUnfinishedWorkflows() throws OozieClientException {
    LOG.debug("Extracting previously unfinished Oozie workflows");
    // Iterates a copy because processWorkflow may add the same id back to the set. Removing it
    // first means only jobs that are still unfinished stay in the set.
    for (String jobId : ImmutableList.copyOf(state.getUnfinishedWorkflowIds())) {
      state.getUnfinishedWorkflowIds().remove(jobId);
      extractSingleWorkflow(jobId);
    }
    LOG.debug("Done extracting previously unfinished Oozie workflows");
  }

  /**
   * @return True if workflow extraction was successful, false if there was an exception extracting the workflow
   */
  private boolean extractSingleWorkflow(String jobId) {
    try {
      WorkflowJob workflowJob = oozieClient.getJobInfo(jobId);
      processWorkflow(workflowJob);
    } catch (OozieClientException oce) {
      // E0604 means the job no longer exists; this is reported as success so the id is dropped
      // rather than retried.
      if (ErrorCode.E0604.name().equals(oce.getErrorCode())) {
        // Previously unfinished job doesn't exist any more
        LOG.debug("Skipping unfinished workflow {} because it no longer exists.", jobId);
      } else {
        addError(jobId);
        return false;
      }
    } catch (RuntimeException e) {
      addError(jobId);
      return false;
    }
    return true;
  }

  private void addError(String id) {
    Integer count = state.getErrors().get(id);
    if (count == null) {
      count = 1;
    } else {
      count++;
    }
    state.getErrors().put(id, count);
  }

  @VisibleForTesting
  void reExtractErrors() throws OozieClientException {
    LOG.debug("Extracting error workflows");
    // Iterates a copy because entries are removed inside the loop. A retry that fails again raises
    // the count through addError.
    for (String jobId : ImmutableList.copyOf(state.getErrors().keySet())) {
      if (extractSingleWorkflow(jobId)) {
        state.getErrors().remove(jobId);
      }
    }
    Iterator<Map.Entry<String, Integer>> errorIt = state.getErrors().entrySet().iterator();
    while (errorIt.hasNext()) {
      Map.Entry<String, Integer> entry = errorIt.next();
      int maxRetry = context.getOptions().getExtractorOozieMaxRetryCount();
      // A negative limit retries forever. With a limit of 3, an id is dropped once its count
      // reaches 4, which is the first failure plus three failed retries.
      if (maxRetry >= 0 && entry.getValue() > maxRetry) {
        errorIt.remove();
      }
    }
  }

  @VisibleForTesting
  void setLeftBoundWorkflowId(String leftBoundWorkflowId) {
    this.leftBoundWorkflowId = leftBoundWorkflowId;
  }
}
