/*
 * Extracts one MapReduce job. It fetches the job's configuration through a history client and
 * copies the properties onto the job. When a jhist exporter is configured, it also downloads the
 * configuration file and the matching jhist file from HDFS into a per-job local directory and
 * packs them into a tarball. It then fills in the job's identity fields, validates the job and
 * sends it to the main exporter, and sends the tarball to the jhist exporter. run() handles the
 * job and client given at construction and turns any Throwable into a failed ExtractionStatus.
 * runWithYarnJob takes a client and job on each call, so one instance can serve many jobs. Ingest
 * success and failure are counted per exporter stream in tpCounters.
 */
package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.wellerix.cdx.extractor.model.YarnJob;
import com.wellerix.cdx.extractor.util.ExtractorUtil;
import com.wellerix.cdx.extractor.util.HdfsFileSystemUtils;
import com.wellerix.cdx.extractor.util.ValidationException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.ws.rs.NotFoundException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts a Yarn MapReduce job and publishes it.
 */
public class YarnJobExtractorRunnable {
  private static final Logger LOG = LoggerFactory.getLogger(YarnJobExtractorRunnable.class);

  /**
   * Longer configuration values are cut by StringUtils.abbreviate to 1000 characters ending in
   * "...", so a 1500-character value keeps its first 997 characters.
   */
  private static final int MAX_PROP_VALUE_LEN = 1000;
  /**
   * Each job gets its own local directory, storage directory + SUB_DIR + jobId, so concurrent jobs
   * never share files.
   */
  private static final String SUB_DIR = "YarnPoller/";
  /**
   * Passed as the size limit when fetching the configuration file; the jhist file uses the
   * configured maximum instead.
   */
  public static final int NO_FILE_SIZE_CONSTRAINT = -1;

  private final TelemetryPublisherCountersMap tpCounters;
  private final YarnHistoryClient yarnHistoryClient;
  private final ExtractionStatus prevExtractionStatus;
  /**
   * Set only by the five-argument constructor and read only by run(). The two-argument constructor
   * leaves it, the client and the previous status null, so such instances are driven through
   * runWithYarnJob.
   */
  private YarnJob activeMrJob;
  private YarnExtractorContext context;
  protected final Validator validator;
  private final MRReporter mrReporter;

  public YarnJobExtractorRunnable(
      YarnExtractorContext context,
      TelemetryPublisherCountersMap tpCounters) {
    this(context, tpCounters, null, null, null);
  }

  public YarnJobExtractorRunnable(
      YarnExtractorContext context,
      TelemetryPublisherCountersMap tpCounters,
      YarnHistoryClient yarnHistoryClient,
      YarnJob mrJob,
      ExtractionStatus prevExtractionStatus) {
    this.context = context;
    this.mrReporter = context.getReporter();
    // Each instance builds its own Validator from the default factory; validate() uses it.
    validator = Validation.buildDefaultValidatorFactory().getValidator();
    this.tpCounters = tpCounters;
    this.activeMrJob = mrJob;
    this.yarnHistoryClient = yarnHistoryClient;
    this.prevExtractionStatus = prevExtractionStatus;
  }

  /**
   * The boolean from collectMRJob is dropped. A job the server no longer has ends quietly, while
   * every other exception reaches the caller, which is how YarnPoller sees failures.
   */
  public void runWithYarnJob(YarnHistoryClient yarnHistoryClient, YarnJob mrJob) {
    LOG.debug("Processing MR Job {}.", mrJob.getId());
    collectMRJob(context, yarnHistoryClient, mrJob);
    LOG.debug("Processeded MR Job {}.", mrJob.getId());
  }

  /**
   * Status id and times are copied from the active job before the try block. Everything inside the
   * try, including the null checks, ends in a returned status rather than a thrown exception.
   */
  public ExtractionStatus run() {

    ExtractionStatus extractionStatus = new ExtractionStatus();
    //Assign the start time and end time from the active job
    extractionStatus.setStartTime(activeMrJob.getStartTime());
    extractionStatus.setFinishTime(activeMrJob.getFinishTime());

    extractionStatus.setId(activeMrJob.getId());

    LOG.debug("Application {} is getting extracted in thread {}", extractionStatus.getId(),
        Thread.currentThread().getName());


    try {

      Preconditions.checkNotNull(activeMrJob);
      Preconditions.checkNotNull(yarnHistoryClient);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Processing with active job {}", activeMrJob.getId());
      }
      runWithYarnJob(yarnHistoryClient, activeMrJob);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Completed Running with active job {}", activeMrJob.getId());
      }

      //Mark this as success.
      extractionStatus.setSuccessStatus(true);
      LOG.debug("Completed fetching the application {}", activeMrJob.getId());
    } catch (Throwable t) {
      // The Throwable is kept on the status for the caller; only the message is logged, without a
      // stack trace.
      extractionStatus.setSuccessStatus(false);
      extractionStatus.setException(t);
      String msg = String.format("Error encountered in fetching the job  %s with finish time %d " +
          "for the serice %s.", activeMrJob.getId(), activeMrJob.getFinishTime(), context
          .getServiceName());
      LOG.error(msg);
    }
    return extractionStatus;
  }


  /**
   * Returns true on successful run, false if the job was not found
   * (other exceptions are re-thrown).
   */
  private boolean collectMRJob(
      YarnExtractorContext context,
      YarnHistoryClient yarnHistoryClient,
      YarnJob yarnJob) {
    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Processing yarn application {} for configuration.", yarnJob.getId());
      }
      // A NotFoundException from this call or any later step makes collectMRJob return false.
      YarnJobConf yarnJobConf = yarnHistoryClient.getJobConf(yarnJob.getId());

      // Write the configuration to the job
      Map<String, String> conf = convertJobConf(yarnJobConf);
      // The conf must be on the job before extract(), which reads the mapper and reducer settings
      // from it to build the template identity.
      yarnJob.setJobConf(conf);

      File jhistTarball = null;
      // A failure while building the tarball is charged to the jhist stream and rethrown before
      // extract() runs, so the main stream's counters are untouched. A null tarball (file too big)
      // lets the job publish without jhist.
      if (context.getJhistConfExporter() != null) {
        try {
          jhistTarball = extractJhistTarball(yarnJobConf.path, yarnJob.getId());
        } catch (Exception e) {
          String streamName = context.getJhistConfExporter().getStreamName();
          tpCounters.get(streamName).incrementIngestFailCount();
          throw e;
        }

      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Successfully processed configuration for yarn application {}.", yarnJob.getId());
      }

      extract(yarnJob, jhistTarball);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Successfully processed yarn application {}.", yarnJob.getId());
      }
      return true;
    } catch (NotFoundException nfe) {
      LOG.warn("Yarn MapReduce Job {} was not found.", yarnJob.getId());
      //A NotFoundException is not considered an error.
      return false;
    }
  }

  /**
   * Returns the tarball, or null when either fetch reports the file was not loaded. Throws when
   * the directory can't be made, when the number of jhist matches is not exactly one, or when
   * compression fails.
   */
  private File extractJhistTarball(String yarnJobConfPath, String jobId){
    File jhistDir = new File(context.getOptions().getStorageDirectory(), SUB_DIR + jobId);
    if (jhistDir.exists()) {
      // Leftover files from an earlier attempt are removed so they don't end up in this job's
      // tarball.
      for (File existing : jhistDir.listFiles()) {
        existing.delete();
      }
    } else {
      if (!jhistDir.mkdirs()) {
        throw new RuntimeException("Failed to create " + jhistDir.toString());
      }
    }

    File hdfsConfFile = new File(yarnJobConfPath);
    // The local copy keeps the HDFS file name, e.g. "/a/b/x.xml" becomes jhistDir/x.xml.
    File localConfFile = new File(jhistDir, hdfsConfFile.getName());
    long maxAllowedFileSize = NO_FILE_SIZE_CONSTRAINT;
    if (HdfsFileSystemUtils.loadFileLocally(context.getHadoopConf(),
        yarnJobConfPath, localConfFile.toString(), context.getOptions().getHdfsSuperuser(),
        maxAllowedFileSize)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Fetched file {} of size {}.", localConfFile.toString(), localConfFile.length());
      }

      // Looks in the configuration file's own HDFS directory, e.g. "/a/b/x.xml" gives "/a/b", for
      // names matching jobId + "*jhist".
      List<String> jhistList = HdfsFileSystemUtils.getMatchingFiles(context.getHadoopConf(),
          yarnJobConfPath.substring(0, yarnJobConfPath.lastIndexOf("/")),
          jobId + "*jhist", context.getOptions().getHdfsSuperuser());

      // Zero or several matches are treated as an error; collectMRJob counts it as a jhist ingest
      // failure.
      if (1 != jhistList.size()) {
        throw new RuntimeException("Expected one Jhist file, but found " + jhistList.size() +
            "for jobId:" + jobId);
      }
      File localJhistFile = new File(jhistDir, new File(jhistList.get(0)).getName());

      //jhist extraction should also conform by the fileSize
      if (HdfsFileSystemUtils.loadFileLocally(context.getHadoopConf(), jhistList.get(0),
          localJhistFile.toString(), context.getOptions().getHdfsSuperuser(),
          context.getOptions().getMaxAllowedSizeForYarnJobs())) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Fetched file {} of size {}.",
              localJhistFile.toString(), localJhistFile.length());
        }
        try {
          // The directory holding both fetched files becomes a single tarball, which is what
          // publishJhist sends.
          File tarballForFile = ExtractorUtil.compressAndDeleteDir(jhistDir);
          if (LOG.isDebugEnabled()) {
            LOG.debug("Created tar ball {} for application {}", tarballForFile.toString(), jobId);
            LOG.debug("tar ball {} size is {}", tarballForFile.toString(), tarballForFile.length());
          }
          return tarballForFile;

        } catch (IOException e) {
          LOG.error("Failed to compress jhist directory " + jhistDir.toString(), e);
          throw  new RuntimeException(e);
        }
      } else {
        // A false return is logged as an oversize drop and yields null, so the job itself is still
        // published.
        String msg = String.format("Fetching of the file %s is dropped as it is bigger than the" +
            " max allowed size %s for the service %s.",
            localJhistFile.toString(), context.getOptions().getMaxAllowedSizeForYarnJobs(),
            context.getServiceName());
        LOG.warn(msg);
        return null;
      }
    } else {
      String msg = String.format("Fetching of the file %s is dropped as it is bigger than the" +
          " max allowed size %s for the service %s.",
          localConfFile.toString(), maxAllowedFileSize, context.getServiceName());
      LOG.warn(msg);
      return null;
    }
  }

  /**
   * A null property list gives an empty map. If a name repeats, the later property overwrites the
   * earlier one in the HashMap. A null value stays null, because abbreviate returns null for null.
   */
  @VisibleForTesting
  static Map<String, String> convertJobConf(YarnJobConf conf) {

    Map<String, String> mapConf = Maps.newHashMap();

    if (conf.properties != null) {
      for (YarnConfProperty prop : conf.properties) {
        mapConf.put(prop.name, StringUtils.abbreviate(prop.value, MAX_PROP_VALUE_LEN));
      }
    }

    return mapConf;
  }

  /**
   * streamName starts as the main stream and switches to the jhist stream just before the jhist
   * send. Any failure is therefore charged to the stream being worked on, then rethrown.
   */
  protected void extract(YarnJob exec, File jhistConfFile) {
    String streamName = context.getCdxExporter().getStreamName();
    try {

      // Both identities come from the shared id generator. The template identity combines service,
      // job name, mapper and reducer, so executions of the same job share it.
      exec.setCdxId(context.getMrIdGenerator().generateJobExecIdentity(
          context.getService(), exec.getId()));

      exec.setTemplateId(context.getMrIdGenerator().generateJobIdentity(
          context.getService(),
          exec.getName(),
          MRUtils.getConfValue(exec.getJobConf(), MRUtils.MAPPER_CFG),
          MRUtils.getConfValue(exec.getJobConf(), MRUtils.REDUCER_CFG)));

      exec.setSourceId(context.getService().getCdxId());
      exec.setExtractionTime(Instant.now());

      // The execution is counted in the reporter before validation and sending, so it is counted
      // even if publishing later fails.
      mrReporter.addJobExecs(1);

      // Constraint violations are only logged; an invalid job is still published.
      try {
        validate(exec);
      } catch (ValidationException e) {
        LOG.warn("Invalid YarnJob", e);
      }

      publish(exec);

      // Counted only after send returns. If the jhist send then fails, the main stream keeps its
      // success and the jhist stream records a failure.
      tpCounters.get(streamName).incrementIngestSuccessCount();

      if (jhistConfFile != null) {
        streamName = context.getJhistConfExporter().getStreamName();
        publishJhist(jhistConfFile);
        tpCounters.get(streamName).incrementIngestSuccessCount();
      }
    } catch (Exception e) {
      tpCounters.get(streamName).incrementIngestFailCount();
      throw e;
    }
  }

  private void publishJhist(File jhistConfFile) {
    Preconditions.checkNotNull(jhistConfFile);
    context.getJhistConfExporter().send(jhistConfFile);
    LOG.debug("Sent jhist for job {}", jhistConfFile.getName());

  }

  private void publish(YarnJob exec) {
    context.getCdxExporter().send(exec);
    LOG.debug("Sent job {}", exec.getId());
  }

  /**
   * Throws ValidationException carrying every violation when the set is non-empty.
   */
  private void validate(YarnJob exec) {
    Set<ConstraintViolation<YarnJob>> errors = validator.validate(exec);
    if (CollectionUtils.isNotEmpty(errors)) {
      throw new ValidationException(errors);
    }
  }

  /**
   * Plain holder filled by run(). Success defaults to false, the times to 0 and the exception to
   * null until they are set.
   */
  public static class ExtractionStatus {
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

    public void setSuccessStatus(boolean flag) {
      this.successStatus = flag;
    }

    public boolean isSuccessStatus() {
      return successStatus;
    }

    public void setFinishTime(long ft) {
      this.finishTime = ft;
    }

    public long getFinishTime() {
      return Long.valueOf(finishTime);
    }

    public String getId() {
      return this.id;
    }

    public void setStartTime(long st) {
      this.startTime = st;
    }

    public long getStartTime() {
      return this.startTime;
    }

    public void setException(Throwable ex) {
      this.exception = ex;
    }

    public Throwable getException() {
      return this.exception;
    }
  }


}
