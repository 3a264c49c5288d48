// Stand-in for the maker's cdh-client CdhExecutorFactory: builds a CdhExecutor for a cluster
// version, with the jars of that version's library folder (when it has any) in a class loader
// over the application's own (one per version, kept for later executors), and a Kerberos login
// when a principal and keytab are given.
package com.wellerix.cmf.cdhclient;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.configuration.Configuration;
import org.joda.time.Duration;

public class CdhExecutorFactory {
  private static final String KEYTAB_DIR = "cloudera.cdhclient.keytab.dir.location";

  private final Map<CdhVersion, String> libDirs;
  private final ClassLoader parentLoader;
  private final Duration tgtRenewal;
  private final Map<CdhVersion, ClassLoader> loaders = new ConcurrentHashMap<>();

  /**
   * @param libDirs the jar folder of each cluster version
   * @param parentLoader the parent of the version class loaders; null for this class's loader
   * @param tgtRenewal how often the Kerberos login is renewed
   */
  public CdhExecutorFactory(Map<CdhVersion, String> libDirs, ClassLoader parentLoader,
      Duration tgtRenewal) {
    this.libDirs = libDirs;
    this.parentLoader = parentLoader != null ? parentLoader : getClass().getClassLoader();
    this.tgtRenewal = tgtRenewal;
  }

  /**
   * @param threadFactory makes the pool's threads; null for named daemon threads
   * @param keytabFile a keytab file to log in with; when null the keytab bytes (if any) are
   *     written to a file in the folder named by the configuration's keytab dir key
   */
  public CdhExecutor createExecutor(CdhVersion version, ThreadFactory threadFactory,
      Configuration config, String principal, File keytabFile, byte[] keytab, int threads) {
    if (threadFactory == null) {
      threadFactory = new ThreadFactoryBuilder()
          .setNameFormat("cdh-executor-" + version + "-%d").setDaemon(true).build();
    }
    boolean deleteKeytab = false;
    if (principal != null && (keytabFile != null || keytab != null)) {
      if (keytabFile == null) {
        keytabFile = writeKeytab(config.getString(KEYTAB_DIR), keytab);
        deleteKeytab = true;
      }
    } else {
      keytabFile = null;
    }
    return new CdhExecutor(Executors.newFixedThreadPool(threads, threadFactory),
        loaders.computeIfAbsent(version, this::classLoader), principal, keytabFile, deleteKeytab, tgtRenewal);
  }

  private ClassLoader classLoader(CdhVersion version) {
    String dir = libDirs.get(version);
    File[] jars = dir == null ? null : new File(dir).listFiles((d, n) -> n.endsWith(".jar"));
    if (jars == null || jars.length == 0) {
      return parentLoader;
    }
    List<URL> urls = new ArrayList<>();
    try {
      for (File jar : jars) {
        urls.add(jar.toURI().toURL());
      }
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
    return new URLClassLoader(urls.toArray(new URL[0]), parentLoader);
  }

  private static File writeKeytab(String dir, byte[] keytab) {
    try {
      File file = File.createTempFile("cdh", ".keytab", dir == null ? null : new File(dir));
      Files.write(file.toPath(), keytab);
      return file;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
