/*
 * Runs one service's batch of extraction tasks on a CdhExecutor built from that cluster's version,
 * Hadoop configuration and Kerberos credentials. It names the thread after the service, runs the
 * tasks strictly one after another by waiting on each future, and disposes of the executor
 * whatever the outcome. CmExtractionTaskFactory reads getService to avoid scheduling a second task
 * for a service whose task is still running.
 */
package com.wellerix.cdx.extractor;

import com.wellerix.cdx.extractor.util.Util;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CdhClientExtractionTask implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger(CdhClientExtractionTask.class);

  private final String service;
  private final String cdhVersion;
  private final List<Runnable> tasks;
  private final HadoopConfiguration conf;
  private final CdhExecutorFactory executorFactory;
  private final String principal;
  private final byte[] keytab;

  CdhClientExtractionTask(String service, String cdhVersion, HadoopConfiguration conf,
                          List<Runnable> tasks, CdhExecutorFactory executorFactory, String principal, byte[] keytab) {
    this.service = service;
    this.cdhVersion = cdhVersion;
    this.conf = conf;
    this.tasks = tasks;
    this.executorFactory = executorFactory;
    this.principal = principal;
    this.keytab = keytab;
  }

  @Override
  public void run() {
    Util.updateExtractionThreadName(service);
    CdhExecutor executor = null;
    try {
      executor = executorFactory.createExecutor(cdhVersion, conf, principal, keytab, 1);
      LOG.debug("Enqueuing {} extraction tasks for service '{}'...", tasks.size(), service);
      for (Runnable r : tasks) {
        // Blocking on get() before submitting the next task keeps the batch sequential; an
        // ExecutionException from one task skips all remaining tasks in the batch.
        executor.runTask(r).get();
      }
      LOG.debug("All cdh-client extraction tasks for service '{}' finished.", service);
    } catch (InterruptedException ie) {
      // Restore the interrupted status, so the caller still sees the cancellation.
      Thread.currentThread().interrupt();
    } catch (IOException ioe) {
      LOG.warn("IOException running extraction tasks for service '{}'.", service);
      LOG.warn("Stack trace:", ioe);
    } catch (ExecutionException ee) {
      LOG.warn("ExecutionException running extraction tasks for service '{}'.", service);
      LOG.warn("Stack trace:", ee);
    } finally {
      // executor stays null if createExecutor threw, so dispose is only called on an executor that
      // was created.
      if (executor != null) {
        executor.dispose();
      }
    }
  }

  /**
   * CmExtractionTaskFactory compares this against Util.getServiceIdentity to detect a service that
   * already has a running task.
   */
  String getService() {
    return service;
  }

  @Override
  public String toString() {
    // Prints only the task count, leaving out the configuration, principal and keytab.
    return "CdhClientExtractionTask{" +
        "service='" + service + '\'' +
        ", tasks=" + tasks.size() +
        ", executorFactory=" + executorFactory +
        ", HashCode = " + hashCode() +
        '}';
  }
}
