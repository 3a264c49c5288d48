// Stand-in for the maker's cdh-client CdhExecutor: runs tasks on its own threads with the
// cluster's CdhContext, context class loader and (on a secure cluster) Kerberos login.
package com.wellerix.cmf.cdhclient;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.hadoop.security.UserGroupInformation;
import org.joda.time.Duration;

public class CdhExecutor {
  private final ExecutorService pool;
  private final ClassLoader classLoader;
  private final String principal;
  private final File keytabFile;
  private final boolean deleteKeytab;
  private final Duration tgtRenewal;
  private UserGroupInformation ugi;
  private long lastLogin;

  CdhExecutor(ExecutorService pool, ClassLoader classLoader, String principal, File keytabFile,
      boolean deleteKeytab, Duration tgtRenewal) {
    this.pool = pool;
    this.classLoader = classLoader;
    this.principal = principal;
    this.keytabFile = keytabFile;
    this.deleteKeytab = deleteKeytab;
    this.tgtRenewal = tgtRenewal;
  }

  /**
   * Queues the task. Fails with IOException when the Kerberos login fails or the executor was
   * disposed.
   */
  public Future<?> runTask(final Runnable task) throws IOException {
    final UserGroupInformation user = login();
    final CdhContext context = new CdhContext(new CdhHadoopObjectFactory(user));
    try {
      return pool.submit(new Runnable() {
        @Override
        public void run() {
          Thread thread = Thread.currentThread();
          ClassLoader previous = thread.getContextClassLoader();
          thread.setContextClassLoader(classLoader);
          CdhContext.setCurrentContext(context);
          try {
            if (user == null) {
              task.run();
            } else {
              user.doAs((PrivilegedExceptionAction<Void>) () -> {
                task.run();
                return null;
              });
            }
          } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
          } finally {
            CdhContext.setCurrentContext(null);
            thread.setContextClassLoader(previous);
          }
        }
      });
    } catch (RejectedExecutionException e) {
      throw new IOException("Executor is disposed", e);
    }
  }

  /** Logs in from the keytab the first time and again once the renewal period has passed. */
  private synchronized UserGroupInformation login() throws IOException {
    if (keytabFile == null) {
      return null;
    }
    long now = System.currentTimeMillis();
    if (ugi == null || now - lastLogin >= tgtRenewal.getMillis()) {
      // Hadoop's security settings are process-wide: Kerberos is switched on for the whole JVM.
      org.apache.hadoop.conf.Configuration conf = new org.apache.hadoop.conf.Configuration();
      conf.set("hadoop.security.authentication", "kerberos");
      try {
        UserGroupInformation.setConfiguration(conf);
      } catch (IllegalArgumentException e) {
        throw new IOException("Cannot set up Kerberos", e);
      }
      ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(principal, keytabFile.getPath());
      lastLogin = now;
    }
    return ugi;
  }

  public void dispose() {
    pool.shutdownNow();
    if (deleteKeytab) {
      keytabFile.delete();
    }
  }
}
