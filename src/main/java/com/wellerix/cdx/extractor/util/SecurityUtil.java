package com.wellerix.cdx.extractor.util;

import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.HdpExtractorOptions;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.javatuples.Pair;

public class SecurityUtil {

  /**
   * Get the appropriate Principal and Keytab that are applicable.
   *
   * @param cachedKeytab : A cached keytab (this is only applicable for Yarn)
   */
  public static Pair<String, byte[]> getPrincipalAndKeytab(CmApiClient client, CdhExtractorOptions options,
      boolean isSecure, String clusterName, String serviceName, byte[] cachedKeytab) throws IOException {

    // Per-service options are checked first. The CM lookups below run only for a secure cluster
    // with no configured principal.
    String principal = options.getKerberosPrincipal(serviceName);
    String keytabFile = options.getKerberosKeytab(serviceName);
    byte[] keytab = null;

    // If a principal is configured but no keytab file is, the keytab stays null even on a secure
    // cluster.
    if (isSecure && principal == null) {
      // service principal is not available, look it up in the principal list, fall back to the cluster's
      principal = client.getKerberosPrincipals().get(serviceName);
      if (principal == null) {
        // Falls back to the cluster's principal. If neither entry exists, this throws
        // IllegalStateException.
        principal = client.getKerberosPrincipals().get(clusterName);
        Preconditions.checkState(principal != null, "Could not find principal for service %s.", serviceName);
      }

      // if the service keytab is not set, get the cluster keytab
      keytab = cachedKeytab != null ? cachedKeytab : client.getKerberosKeytab();
    }

    // override the keytab if set by configuration for this service
    // note this might yield null keytab
    if (!Strings.isNullOrEmpty(keytabFile)) {
      // A configured file wins over both the cached and the CM keytab, and applies even when
      // isSecure is false. A missing or unreadable file throws IOException.
      keytab = FileUtils.readFileToByteArray(new File(keytabFile));
    }

    return new Pair<>(principal, keytab);
  }

  /**
   * Get the configured HDP Principal and Keytab for a secure cluster.
   *
   * @param cachedKeytab : A cached keytab (this is only applicable for Yarn)
   */
  public static Pair<String, byte[]> getHdpPrincipalAndKeytab(boolean isSecure,
      HdpExtractorOptions options, byte[] cachedKeytab, String clusterName) throws IOException {
    // An insecure cluster gets (null, null) without any options being read.
    Pair<String, byte[]> retPair;
    if (isSecure) {
      String principal = options.getHdpKerberosPrincipal(clusterName);
      String keytabFile = options.getHdpKeytabFile(clusterName);
      // These checks throw NullPointerException or IllegalStateException.
      Preconditions.checkNotNull(principal, "Secure cluster but principal is not set.");
      Preconditions.checkNotNull(keytabFile, "Secure cluster but Keytab is not set.");
      // The file must exist even when cachedKeytab is given, although the cached bytes are then
      // returned instead of its content.
      Preconditions.checkState(Files.exists(Paths.get(keytabFile)), "Keytab file " + keytabFile + " is not present.");

      byte[] keytab = cachedKeytab != null ? cachedKeytab : FileUtils.readFileToByteArray(new File(keytabFile));
      retPair = new Pair<>(principal, keytab);
    } else {
      retPair = new Pair<>(null, null);
    }
    return retPair;
  }
}
