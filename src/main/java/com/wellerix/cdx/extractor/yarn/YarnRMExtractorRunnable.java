/*
 * Extracts one YARN application into a tarball and sends it through the context's exporter.
 * runWithApp first fetches the app's attempts from the resource manager client. extract then
 * writes the app object into a per-application directory under the storage directory, adds
 * aggregated logs from HDFS when enabled and aggregation ended in an exportable state, compresses
 * the directory and publishes it. Ingest success and failure counters, looked up by the exporter's
 * stream name, are updated at each stage. run() does the same for the app given at construction
 * and returns an AppExtractionStatus instead of throwing.
 */
package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.wellerix.cdx.extractor.model.YarnApp;
import com.wellerix.cdx.extractor.util.ExtractorUtil;
import com.wellerix.cdx.extractor.util.HdfsFileSystemUtils;
import com.wellerix.cdx.extractor.util.YarnUtil;
import com.wellerix.cmf.cdhclient.common.yarn.LogAggregationStatus;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnRMExtractorRunnable{

  private static final Logger LOG = LoggerFactory.getLogger(YarnRMExtractorRunnable.class);
  
  /**
   * The trailing slash joins directly with the application id, so an app "application_1_0001" gets
   * "YarnRMPoller/application_1_0001" under the storage directory.
   */
  private static final String SUB_DIR = "YarnRMPoller/";

  private YarnRMExtractorContext context;
  
  private TelemetryPublisherCountersMap tpCounters;
  
  /**
   * Set only by the four-argument constructor and read only by run(); the three-argument
   * constructor leaves it null for callers that use runWithApp.
   */
  private YarnApp activeYarnApp;

  private YarnResourceManagerClient yarnResourceManagerClient;
  
  public YarnRMExtractorRunnable(YarnRMExtractorContext context, TelemetryPublisherCountersMap tpCounters, YarnResourceManagerClient yarnResourceManagerClient) {
    this(context, tpCounters, yarnResourceManagerClient, null);
  }
  
  public YarnRMExtractorRunnable(YarnRMExtractorContext context, TelemetryPublisherCountersMap tpCounters, YarnResourceManagerClient yarnResourceManagerClient, YarnApp yarnApp) {
    // Only the context is checked here; the counters and the client are dereferenced later during
    // extraction.
    Preconditions.checkNotNull(context);
    this.context = context;
    this.tpCounters = tpCounters;
    this.yarnResourceManagerClient = yarnResourceManagerClient;
    activeYarnApp = yarnApp;
  }
  
  public void runWithApp(YarnApp yarnApp) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Processing the application {}", yarnApp.getId());
    }
    // A null response keeps whatever attempt list the app already carries, and extraction still
    // goes ahead.
    YarnAppAttemptsList attempts = yarnResourceManagerClient.getAppAttempts(yarnApp.getId());
    if (attempts != null) {
      yarnApp.setYarnAppAttemptList(attempts.appAttempts.appAttempt);
    }
    extract(yarnApp);
  }

  protected void extract(YarnApp yarnApp) {

    String applicationId = yarnApp.getId();
    String streamName = context.getYarnAppExporter().getStreamName();

    if (LOG.isTraceEnabled()) {
      LOG.trace("Extracing the application {}", yarnApp.getId());
    }
    File logsDir = new File(context.getOptions().getStorageDirectory(), SUB_DIR + applicationId);
    // Files from an earlier pass over the same application are removed so they are not packed into
    // the new tarball.
    if (logsDir.exists()) {
      for (File existing : logsDir.listFiles()) {
        existing.delete();
      }
    } else {
      if (!logsDir.mkdirs()) {
        throw new RuntimeException("Failed to create " + logsDir.toString());
      }
    }

    // Each stage that fails counts one ingest failure and rethrows, so the success counter moves
    // only after publish returns.
    try {
      extractYarnApps(logsDir, yarnApp);
    } catch (Exception e) {
      LOG.error("Failed to extract yarn app.", e);
      tpCounters.get(streamName).incrementIngestFailCount();
      throw new RuntimeException(e);
    }

    // Extract logs if enabled
    if (context.isLogsUploadEnabled()) {
      LogAggregationStatus logAggStatus = null;
      // Both branches wait for a terminal log-aggregation status, retrying up to the configured
      // count. The HDP branch asks the resource manager client; the other queries through the
      // Hadoop configuration as the HDFS superuser.
      if(context.getOptions().getHdpExtractorOptions().isHdpEnabled()){
        logAggStatus = YarnExtractorUtils.getTerminalLogAggStatus(applicationId, 
            context.getLogAggregationRetries(), yarnResourceManagerClient);
      }else{
        logAggStatus = YarnUtil.getTerminalLogAggStatus(applicationId, context.getHadoopConf(),
            context.getLogAggregationRetries(), context.getOptions().getHdfsSuperuser());
      }
      
      // When the status is not exportable, the logs are skipped but the tarball is still built and
      // published with the app report alone.
      if (YarnUtil.isExportable(logAggStatus)) {
        try {
          extractJobLogs(logsDir, applicationId, yarnApp.getUser());
        } catch (Exception e) {
          tpCounters.get(streamName).incrementIngestFailCount();
          throw e;
        }
      } else {
        LOG.warn("Skipping logs for app {} since aggregation status is {}",
            applicationId, logAggStatus);
      }
    }

    File tarFile = null;
    try {
      // The returned tarball is the file handed to publish below.
      tarFile = ExtractorUtil.compressAndDeleteDir(logsDir);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Created tar ball {} for the application {}", tarFile.toString(), yarnApp.getId());
      }
    } catch (IOException e) {
      LOG.error("Failed to compress logs directory " + logsDir.toString(), e);
      tpCounters.get(streamName).incrementIngestFailCount();
      throw new RuntimeException(e);
    }
    try {
      publish(tarFile, applicationId);
      tpCounters.get(streamName).incrementIngestSuccessCount();
    } catch (Exception e) {
      tpCounters.get(streamName).incrementIngestFailCount();
      throw e;
    }

  }

  private void extractYarnApps(File logsDir, YarnApp yarnApp) {
    try {
      // For app "application_1_0001" the file is "YARN-APP-REPORT-application_1_0001". Java
      // serialization requires YarnApp to be Serializable; otherwise the write throws an
      // IOException, which is wrapped here.
      String fileName = "YARN-APP-REPORT-" + yarnApp.getId();
      try (FileOutputStream fos = new FileOutputStream(new File(logsDir, fileName));
          ObjectOutputStream oos = new ObjectOutputStream(fos)) {
        oos.writeObject(yarnApp);
      }
    } catch (IOException e) {
      LOG.error("Failed to extract yarn apps", e);
      throw new RuntimeException(e);
    }
  }

  private void extractJobLogs(File logsDir, String appId, String jobUser) {
    // The user fills the first placeholder of the configured format and the app id is appended.
    // For example, "/tmp/logs/%s/logs" with user "alice" gives
    // "/tmp/logs/alice/logs/application_1_0001".
    String hdfsLogsDir = String.format(context.getLogsDirFormat() + "/%s", jobUser, appId);
    LOG.debug("Downloading job logs from {} to {} ", hdfsLogsDir, logsDir);
    // A false result means copying stopped because files exceeded the maximum allowed size. It is
    // only logged, and the partial directory is still packed and published.
    if(HdfsFileSystemUtils.loadDirLocally(context.getHadoopConf(), hdfsLogsDir, logsDir.toString(), 
        context.getOptions().getHdfsSuperuser(), context.getOptions().getMaxAllowedSizeForYarnJobs())){
      LOG.debug("Downloaded job logs from {} to {} ", hdfsLogsDir, logsDir);
    }
    else{
      LOG.debug("Stopped Downloading job logs from {} to {} as some of the files are too large. ", hdfsLogsDir, logsDir);
    }     
  }
  
  private void publish(File tarFile, String applicationId) {
    context.getYarnAppExporter().send(tarFile);
    LOG.debug("Sent Application Report and logs for {}", applicationId);
  }
  // for single runnable

  public AppExtractionStatus run() {
    
    // Times and id are copied before the try, so the status carries them even when extraction
    // fails.
    AppExtractionStatus appExtractionStatus = new AppExtractionStatus();
    appExtractionStatus.setStartTime(activeYarnApp.getStartedTime());
    appExtractionStatus.setFinishTime(activeYarnApp.getFinishedTime());
    appExtractionStatus.setId(activeYarnApp.getId());
    LOG.debug("Application {} is getting extracted in thread {}", activeYarnApp.getId(), Thread.currentThread().getName());
    try {

      Preconditions.checkNotNull(activeYarnApp);
      Preconditions.checkNotNull(yarnResourceManagerClient);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Processing with active job {}", activeYarnApp.getId());
      }
      // Fetch the app attempts and extract the active application
      runWithApp(activeYarnApp);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Completed Running with active job {}", activeYarnApp.getId());
      }
      appExtractionStatus.setSuccessStatus(true);
      LOG.debug("Completed fetching the application {}", activeYarnApp.getId());

    } catch (Throwable t) {

      // Every Throwable, including errors, ends here. The caller learns of the failure only
      // through the returned status, and the log line holds the message without a stack trace.
      appExtractionStatus.setSuccessStatus(false);
      appExtractionStatus.setException(t);

      String msg = String
          .format("Error encountered in fetching the application %s with finish time %d for the serice %s.", activeYarnApp.getId(),
              activeYarnApp.getFinishedTime(), context.getServiceName());
      LOG.error(msg);
      
    }
    return appExtractionStatus;

  }

  /**
   * Per-application result of run(), with the success flag and the caught Throwable for callers to
   * inspect.
   */
  public static class AppExtractionStatus {

    private final String SUCCESS = "success";
    private final String FAILED = "failed";

    private String id;
    private boolean successStatus;
    private long finishTime;
    private long startTime;
    
    private Throwable exception;

    public void setId(String id) {
      this.id = id;
    }

    public void setSuccessStatus(boolean successStatus) {
      this.successStatus = successStatus;
    }

    public boolean isSuccessStatus() {
      return successStatus;
    }

    public void setFinishTime(long finishTime) {
      this.finishTime = finishTime;
    }

    public long getFinishTime() {
      return Long.valueOf(finishTime);
    }

    public String getId() {
      return this.id;
    }

    public void setStartTime(long startTime) {
      this.startTime = startTime;
    }

    public long getStartTime() {
      return startTime;
    }
    
    public void setException(Throwable t){
      exception = t;
    }
    
    public Throwable getException(){
      return exception;
    }
  }

}
