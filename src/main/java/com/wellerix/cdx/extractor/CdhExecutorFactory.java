/*
 * Chooses the CDH major line for a cluster version string and delegates executor creation to the
 * parent factory. The parent is built with one library path per major line and a Kerberos ticket
 * renewal period taken from the options. Callers pass a version, configuration, principal and
 * keytab and get back an executor for that line.
 */
package com.wellerix.cdx.extractor;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableMap;

import org.apache.commons.configuration.Configuration;
import org.joda.time.Duration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A factory class to create an executor for a CDH cluster to run job in the context
 * of the cluster classloader with the configuration provided.
 */
@Component
public class CdhExecutorFactory extends com.wellerix.cmf.cdhclient.CdhExecutorFactory {
  private final CdhExtractorOptions options;

  @Autowired
  public CdhExecutorFactory(CdhExtractorOptions options) {
    // The second argument is passed as null, and the renewal period option is read in minutes.
    super(ImmutableMap.of(
        CdhVersion.CDH5, options.getCdh5LibPath(),
        CdhVersion.CDH6, options.getCdh6LibPath(),
        CdhVersion.CDH7, options.getCdh7LibPath()
    ), null, Duration.standardMinutes(options.getKerberosTgtRenewalPeriodMins()));
    this.options = options;
  }

  public CdhExecutor createExecutor(
      String cdhVersionString, Configuration config, String principal,
      byte[] keytab, int threadPoolSize) {
    Release cdhRelease = Release.parse("CDH", cdhVersionString);
    if (cdhRelease.lessThan(CdhReleases.CDH5_0_0)) {
      throw new IllegalArgumentException("Unsupported CDH version: " + cdhVersionString);
    }

    // Checks run from low to high, so the last match wins: "5.16.2" stays CDH5, "6.3.4" becomes
    // CDH6 and "7.2.3" becomes CDH7, while anything below 5.0.0 was already rejected above.
    CdhVersion cdhVersion = CdhVersion.CDH5;
    if (cdhRelease.atLeast(CdhReleases.CDH6_0_0)) {
      cdhVersion = CdhVersion.CDH6;
    }
    if (cdhRelease.atLeast(CdhReleases.CDH7_0_0)) {
      cdhVersion = CdhVersion.CDH7;
    }
    // Modifies the caller's configuration in place before it is handed to the parent.
    config.addProperty("cloudera.cdhclient.keytab.dir.location", options.getTempDir());
    return super.createExecutor(cdhVersion, null, config, principal, null, keytab, threadPoolSize);
  }
}
