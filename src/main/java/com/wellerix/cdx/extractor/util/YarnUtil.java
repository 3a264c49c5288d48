/*
 * Fetches a YARN application's report and log aggregation status, running each query via doAs as a
 * user built from the given HDFS superuser. getTerminalLogAggStatus polls until the status is in
 * the terminal set, sleeping five seconds between tries. getApplicationReport fetches a single
 * report. Both create a YarnClient per call, close it in finally and wrap any failure in
 * RuntimeException. isExportable then narrows a terminal status to SUCCEEDED or FAILED.
 */
package com.wellerix.cdx.extractor.util;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.common.yarn.ApplicationReport;
import com.wellerix.cmf.cdhclient.common.yarn.LogAggregationStatus;
import com.wellerix.cmf.cdhclient.common.yarn.YarnClient;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnUtil {

  private final static Logger LOG = LoggerFactory.getLogger(YarnUtil.class);

  /**
   * Polling stops on any of these four, but isExportable accepts only two, so TIME_OUT and
   * DISABLED end polling without being exportable.
   */
  public final static Set<LogAggregationStatus> TERMINAL_LOG_AGGREGATION_STATUS =
      ImmutableSet.of(
          LogAggregationStatus.SUCCEEDED,
          LogAggregationStatus.FAILED,
          LogAggregationStatus.TIME_OUT,
          LogAggregationStatus.DISABLED);

  /**
   * Polls YARN until the application's log aggregation status is terminal.
   * Returns null if no terminal status was seen within the given number of tries.
   */
  @Nullable
  public static LogAggregationStatus getTerminalLogAggStatus(
      final String applicationId,
      final HadoopConfiguration hadoopConf,
      final long logAggregationRetries,
      final String hdfsSuperUser) {

    CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();
    UserGroupInformation ugi = ExtractorUtil.makeUgi(factory, hadoopConf, hdfsSuperUser);

    try {
      return ugi.doAs(new PrivilegedExceptionAction<LogAggregationStatus>() {
        public LogAggregationStatus run() throws Exception {
          long tries = 0;
          YarnClient yarnClient = null;
          try {
            yarnClient = factory.createYarnClient(hadoopConf.asStringMap());
            // Bounds the number of report fetches: with 0 retries the client is still created but
            // nothing is fetched and null is returned; with 3 retries and a status that never
            // becomes terminal, about 15 seconds pass before null.
            while (tries < logAggregationRetries) {
              ApplicationReport report = yarnClient.getApplicationReport(applicationId);
              if (report == null) {
                // No report available: treat the application as done.
                LOG.info("Received no report for {}", applicationId);
                return LogAggregationStatus.SUCCEEDED;
              } else {
                LOG.debug("Received {} log aggregation status for {}", report.logAggregationStatus, applicationId);
                if (TERMINAL_LOG_AGGREGATION_STATUS.contains(report.logAggregationStatus)) {
                  return report.logAggregationStatus;
                }
              }
              LOG.debug("Sleeping for 5 seconds before retrying ...");
              // An interrupt during this sleep leaves run as InterruptedException and ends up
              // wrapped at the outer catch.
              Thread.sleep(5000);
              tries+=1;
            }
            return null;
          } finally {
            // yarnClient is still null if createYarnClient threw, so this guard keeps a
            // NullPointerException from hiding that original exception.
            if (yarnClient != null) {
              try {
                yarnClient.close();
              } catch (IOException e) {
                // A close failure is only logged, so a status already chosen for return is kept.
                LOG.debug("Error closing YarnClient.", e);
              }
            }
          }
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * False for null and for every status other than these two.
   */
  public static boolean isExportable(final LogAggregationStatus logAggStatus) {
    return LogAggregationStatus.SUCCEEDED == logAggStatus
        || LogAggregationStatus.FAILED == logAggStatus;
  }

  @Nullable
  public static ApplicationReport getApplicationReport(final String applicationId,
      final HadoopConfiguration hadoopConf,
      final String hdfsSuperUser) {

    CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory() ;
    UserGroupInformation ugi = ExtractorUtil.makeUgi(factory, hadoopConf, hdfsSuperUser);
    try {
      return ugi.doAs(new PrivilegedExceptionAction<ApplicationReport>() {
        public ApplicationReport run() throws Exception {
          // Created outside the try, so if creation fails there is no client to close.
          YarnClient yarnClient = factory.createYarnClient(hadoopConf.asStringMap());
          try {
            ApplicationReport report = yarnClient.getApplicationReport(applicationId);
            if (report == null) {
              LOG.warn("Received no report for {}", applicationId);
            }
            // A missing report is handed back as null, whereas the polling method reads a missing
            // report as SUCCEEDED.
            return report;
          } finally {
            try {
              yarnClient.close();
            } catch (IOException e) {
              LOG.debug("Error closing YarnClient.", e);
            }
          }
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
