// Stand-in for the maker's enterprise library JvmPauseMonitor: a daemon thread that sleeps briefly
// and logs when it woke up much later than asked, i.e. when the JVM (e.g. garbage collection) or
// the host paused it.
package com.wellerix.enterprise.debug;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JvmPauseMonitor {
  private static final Logger LOG = LoggerFactory.getLogger(JvmPauseMonitor.class);
  private static final long SLEEP_MS = 500;
  private static final long INFO_THRESHOLD_MS = 1000;
  private static final long WARN_THRESHOLD_MS = 10000;

  public void start() {
    Thread thread = new Thread(() -> {
      while (true) {
        long start = System.nanoTime();
        try {
          Thread.sleep(SLEEP_MS);
        } catch (InterruptedException e) {
          return;
        }
        long pauseMs = (System.nanoTime() - start) / 1000000 - SLEEP_MS;
        if (pauseMs > WARN_THRESHOLD_MS) {
          LOG.warn("Detected pause in JVM or host machine of approximately {} ms", pauseMs);
        } else if (pauseMs > INFO_THRESHOLD_MS) {
          LOG.info("Detected pause in JVM or host machine of approximately {} ms", pauseMs);
        }
      }
    }, "JvmPauseMonitor");
    thread.setDaemon(true);
    thread.start();
  }
}
