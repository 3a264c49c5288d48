/*
 * Builds the flat Properties handed to the exporter from the extractor options. Keys from the
 * composite configuration that start with the export or databus.header prefixes are copied first.
 * Then cluster.type is set, and then each non-empty explicit option is written into the same
 * Properties, so an option replaces a configured key of the same name. Timeouts and enable flags
 * are stored on every call as their raw objects rather than as strings.
 */
package com.wellerix.cdx.extractor.util;

import com.wellerix.cdx.client.util.CdxCompositeConfiguration;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.google.common.annotations.VisibleForTesting;

import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * A Utility to get configuration of Exporter.
 */
public class ExporterConfigUtil {

  /**
   * This is a plain prefix check with no dot, so a key such as exportFoo is copied as well as
   * export.foo.
   */
  private static final String CONFIG_PREFIX = "export";

  @VisibleForTesting
  public static final String CLUSTER_TYPE_REGULAR = "REGULAR";
  @VisibleForTesting
  public static final String CLUSTER_TYPE_HDP = "HDP";

  public static Properties getExporterConfig(CdhExtractorOptions options) {
    Properties props = new Properties();

    // add all configs with export & databus.header prefixes
    CdxCompositeConfiguration config = options.getConfiguration();
    Iterator<String> keyIt = config.getKeys();
    while (keyIt.hasNext()) {
      String key = keyIt.next();
      if (StringUtils.startsWith(key, CONFIG_PREFIX)
          || StringUtils.startsWith(key, "databus.header")) {
        Object val = config.getLastProperty(key);
        props.put(key, val);
      }
    }

    // always set `cluster.type`, falling back to the default cluster type
    props.setProperty("cluster.type", config.getString("cluster.type", getDefaultClusterType(options)));

    // isNotEmpty skips both null and the empty string, so an unset option never erases a value
    // already copied from the prefixed configs.
    if (StringUtils.isNotEmpty(options.getDataDir())) {
      props.setProperty("data.dir", options.getDataDir());
    }

    // explicit options override the prefixed configs
    if (StringUtils.isNotEmpty(options.getCcsAccessKeyId())) {
      props.setProperty("altus.access.key.id", options.getCcsAccessKeyId());
    }
    if (StringUtils.isNotEmpty(options.getCcsPrivateKey())) {
      props.setProperty("altus.private.key", options.getCcsPrivateKey());
    }
    if (StringUtils.isNotEmpty(options.getCcsUrl())) {
      props.setProperty("telemetry.altus.url", options.getCcsUrl());
    }
    if (StringUtils.isNotEmpty(options.getS3BucketName())) {
      props.setProperty("aws.s3.bucket.name", options.getS3BucketName());
    }
    if (StringUtils.isNotEmpty(options.getS3Endpoint())) {
      props.setProperty("aws.s3.endpoint", options.getS3Endpoint());
    }
    if (StringUtils.isNotEmpty(options.getAwsKey())) {
      props.setProperty("aws.access.key", options.getAwsKey());
    }
    if (StringUtils.isNotEmpty(options.getAwsSecret())) {
      props.setProperty("aws.secret", options.getAwsSecret());
    }
    if (StringUtils.isNotEmpty(options.getAltusClusterName())) {
      props.setProperty("altus.cluster.name", options.getAltusClusterName());
    }
    if (StringUtils.isNotEmpty(options.getLocalUploadDir())) {
      props.setProperty("telemetry.local.export.path", options.getLocalUploadDir());
    }
    // These entries are stored with put, not setProperty, so their values are not strings;
    // Properties.getProperty returns null for them and readers must use get.
    props.put("telemetry.databus.connection.timeout.seconds", options.getDatabusConnectionTimeout());
    props.put("telemetry.databus.socket.timeout.seconds", options.getDatabusSocketTimeout());
    props.put("telemetry.wa.enabled", options.isSigmaEnabled());
    props.put("telemetry.navopt.enabled", options.isNavOptEnabled());
    props.put("telemetry.navigator.enabled", options.isNavigatorEnabled());
    props.put("telemetry.local.export.enabled", options.isLocalUploadEnabled());

    // The proxy flag is always written, while server, port, user and password are added only when
    // they are non-empty.
    props.put("telemetrypublisher.proxy.enabled", options.isProxySupportEnabled());
    if (StringUtils.isNotEmpty(options.getProxyServer())) {
      props.setProperty("telemetrypublisher.proxy.server", options.getProxyServer());
    }
    if (StringUtils.isNotEmpty(options.getProxyPort())) {
      props.setProperty("telemetrypublisher.proxy.port", options.getProxyPort());
    }
    if (StringUtils.isNotEmpty(options.getProxyUser())) {
      props.setProperty("telemetrypublisher.proxy.user", options.getProxyUser());
    }
    if (StringUtils.isNotEmpty(options.getProxyPassword())) {
      props.setProperty("telemetrypublisher.proxy.password", options.getProxyPassword());
    }

    // A new instance is built on every call, so changes made by one caller do not reach another's.
    return props;
  }

  /**
   * @return specify cluster.type if HDP enabled, or use default cluster type `REGULAR`.
   */
  @VisibleForTesting
  public static String getDefaultClusterType(CdhExtractorOptions cdhExtractorOptions) {
    String defaultType = CLUSTER_TYPE_REGULAR;
    if (cdhExtractorOptions.getHdpExtractorOptions().isHdpEnabled()) {
      defaultType = CLUSTER_TYPE_HDP;
    }

    return defaultType;
  }
}
