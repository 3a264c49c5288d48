/*
 * Builds one layered configuration for the extractor, with the caller's Configuration placed ahead
 * of a set of built-in defaults, and exposes typed getters that read keys from it. The constructor
 * checks the required server settings and creates a temp directory under the data directory. It
 * collects Kerberos principal and keytab keys into per-service maps that must pair up, and fixes
 * the Hive property exclusion set and the discard directory. Most getters read the shared
 * configuration on every call, often with a fallback, and some convert seconds or days to
 * milliseconds. The same composite is handed to an HdpExtractorOptions instance.
 */
package com.wellerix.cdx.extractor;

import com.wellerix.cdx.client.ExporterType;
import com.wellerix.cdx.client.util.CdxCompositeConfiguration;
import com.wellerix.cdx.extractor.util.CryptoUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.lang.ArrayUtils;

/**
 * Defines all the configurations required by CDH Extractor Paradigm
 */
public class CdhExtractorOptions {
  public static final String JNDI_PREFIX = "java:comp/env/";
  public static final String OPTIONS_KEY = "cm/CdhExtractorOptions";
  public static final String JNDI_OPTIONS_KEY = JNDI_PREFIX + OPTIONS_KEY;
  public static final String EXPORTER_TYPE = "client.type";
  @VisibleForTesting
  private static final String EXTRACTOR_POLL_PERIOD_SECS = "extractor.poll_period";
  private static final String EXTRACTOR_THREAD_POOL_SIZE = "extractor.thread_pool_size";
  private static final String EXTRACTOR_YARN_PAGE_SIZE = "yarn.page_size";
  private static final String EXTRACTOR_YARN_MAX_RETRIES = "yarn.max_retries";
  @VisibleForTesting
  public static final String EXTRACTOR_OOZIE_PAGE_SIZE = "oozie.page_size";
  private static final String EXTRACTOR_OOZIE_MAX_RETRIES = "oozie.max_retries";
  private static final String KERBEROS_TGT_RENEWAL_PERIOD = "kerberos.tgt_renewal_period_mins";
  private static final String MR_EXTRACT_JOB_CONFIG_FILE_PATH = "mr.job.config_file_path";
  private static final String EXTRACTOR_HIVE_MAX_WAIT_SECS = "extractor.hive.max_wait";
  /**
   * Matches a whole key such as cdx.extractor.kerberos.hdfs.principal, capturing hdfs in group 1.
   * For cdx.extractor.kerberos.principal the optional group does not take part, so group 1 is null
   * and the entry becomes the default. Because matches() must cover the whole key, the lazy group
   * still stretches to reach .principal, so cdx.extractor.kerberos.a.b.principal captures a.b.
   */
  private static final String KERBEROS_PRINCIPAL_REGEX = "cdx\\.extractor\\.kerberos\\.(?:(.*?)\\.)?principal";
  /**
   * Same shape as the principal pattern but ending in keytab; the constructor requires both
   * patterns to yield the same set of group values.
   */
  private static final String KERBEROS_KEYTAB_REGEX = "cdx\\.extractor\\.kerberos\\.(?:(.*?)\\.)?keytab";
  private static final String TEST_CDH_CONTEXT_CLASS = "test.cdh_context";
  @VisibleForTesting
  public static final String CM_URL = "scm.server.url";
  @VisibleForTesting
  public static final String CM_USER = "scm.server.user";
  @VisibleForTesting
  public static final String CM_PASSWORD = "scm.server.password";
  @VisibleForTesting
  public static final String HTTP_PORT = "telemetry_publisher.server.port";
  @VisibleForTesting
  public static final String DEBUG_PORT = "telemetry_publisher.debug.port";
  @VisibleForTesting
  public static final String DEBUG_SERVER_IF = "telemetry_publisher.debug.server.interface";
  @VisibleForTesting
  public static final String CDH_EXTRACTOR_HOME = "home.dir";
  @VisibleForTesting
  public static final String CDH_EXTRACTOR_ROLE_NAME = "telemetry.role.name";
  private static final String CLIENT_TRUSTSTORE_CONF = "com.wellerix.enterprise.ssl.client.truststore.location";
  private static final String DISABLE_CERT_VALIDATION = "tls.disable.cert.validation";
  private static final String CM_ID = "cm.id";
  private static final String MAX_INACTIVE_INTERVAL = "max_inactive_interval";
  private static final String ALTUS_ENV_NAME = "altus.env.name";
  public static final String ALTUS_CLUSTER_OWNER = "altus.cluster.owner";
  public static final String ALTUS_CLUSTER_TYPE = "altus.cluster.type";
  public static final String ALTUS_CLUSTER_INSTANCE_TYPE_WORKER = "altus.cluster.instance.type.worker";
  public static final String ALTUS_CLUSTER_INSTANCE_TYPE_COMPUTE_WORKER = "altus.cluster.instance.type.compute.worker";
  public static final String ALTUS_CLUSTER_AWS_REGION = "altus.cluster.aws.region";
  public static final String ALTUS_CLUSTER_CREATION_TIME = "altus.cluster.aws.creation.time";

  private static final int MILLI_SECS_IN_A_DAY = 24 * 60 * 60 * 1000;
  @VisibleForTesting
  public static final String MR_JOBS_LOOKBACK_PERIOD_IN_SECS = "mr.jobs.lookback_period_in_secs";
  /**
   * Seconds; getMRJobsLookbackPeriod multiplies by 1000, as does the max-lookback getter with the
   * one-hour default below.
   */
  private static final Long MR_JOBS_LOOKBACK_PERIOD_DEFAULT = 120L;
  public static final String MR_JOBS_MAX_LOOKBACK_PERIOD_IN_SECS = "mr.jobs.max.lookback_period_in_secs";
  private static final Long MR_JOBS_MAX_LOOKBACK_PERIOD_DEFAULT_IN_SECS = TimeUnit.HOURS.toSeconds(1);

  private static final String IS_EXTRACTION_PAUSED = "extraction.paused";
  private static final String EXPORTER_SHUTDOWN_TIMEOUT_SECONDS = "client.shutdown.timeout";
  private static final String EXTRACTOR_HIVE_PART_BATCH_SIZE = "extractor.hive.part_batch_size";
  private static final String PII_MASKING_ENABLED = "extractor.pii.masking.enabled";
  private static final String PII_MASKING_REGEX = "extractor.pii.masking.regex";
  private static final String HIVE_DEFAULT_PROPS_TO_EXCLUDE_PROP_NAME = "extractor.hive.ignore_table_view_properties";
  private static final String PUSH_EXTRACTOR_SHUTDOWN_WAIT_TIME = "extractor.push.shutdown_wait_time";

  private static final long DEFAULT_DATABUS_CONNECTION_TIMEOUT_SECONDS = TimeUnit.MINUTES.toSeconds(2);
  private static final long DEFAULT_DATABUS_SOCKET_TIMEOUT_SECONDS =  TimeUnit.MINUTES.toSeconds(1);

  // Spark properties
  private static final String SPARK_SAFARI_ANALYSIS_EXTRACTION_IS_ENABLED = "spark.safari.analysis.extraction.enabled";
  private static final String SPARK_SAFARI_ANALYSIS_EXTRACTION_STATE_RETENTION_PERIOD = "spark.safari.analysis.extraction.state.retentionDays";
  private static final String DISCARD_DIRECTORY_NAME = "discard";
  private static final String SPARK_MAX_LOOK_BACK_PERIOD = "spark.max.lookback.period_in_secs";
  private static final String DISARD_FILES_RENTION_IN_DAYS = "discard.files.retention.in.days";
  private static final String YARN_EXTRACTORS_THREAD_COUNT = "yarn.job.extractor.thread.count";
  private static final String YARN_APP_EXTRACTORS_THREAD_COUNT = "yarn.app.extractor.thread.count";

  private static final int DEFAULT_YARN_EXTRACTORS_THREAD_COUNT = 1;
  private static final int DEFAULT_YARN_APP_EXTRACTORS_THREAD_COUNT = -1;

  private static final String
      YARN_MAX_ALLOWED_FILE_SIZE =
      "yarn.allowed.max.hdfs.file.size";
  private static final String SPARK_MAX_ALLOWED_FILE_SIZE = "spark.allowed.max.hdfs.file.size";
  /**
   * Decimal units: GB is 1,000,000,000 bytes, so GB_20 is 20,000,000,000, not 20 × 2^30.
   */
  private static final long KB = 1000L; // Kb
  private static final long MB = KB*KB; // Mb
  private static final long GB = KB*KB*KB; // Gb
  private static final long GB_20 = 20 * GB; // 20GB
  private static final int DEFAULT_DISARD_FILES_RENTION_IN_DAYS = 2; // 2 days
  private static final long DEFAULT_YARN_MAX_ALLOWED_FILE_SIZE = GB_20;
  private static final long DEFAULT_SPARK_MAX_ALLOWED_FILE_SIZE = GB_20;

  // Cluster metric configuration keys
  private static final String CLUSTER_METRIC_TS_QUERIES = "cluster.metric.ts_queries";
  private static final String CLUSTER_METRIC_POLL_INTERVAL_SECONDS = "cluster.metric.poll.interval.seconds";
  // Default: 1 hour
  private static final long DEFAULT_CLUSTER_METRIC_POLL_INTERVAL_SECONDS = 3600L;
  private static final String CLUSTER_METRIC_ROLLUP_LEVEL = "cluster.metric.rollup.level";
  private static final String DEFAULT_CLUSTER_METRIC_ROLLUP_LEVEL = "HOURLY";
  // Historical TSDB poller configuration keys
  private static final String CLUSTER_METRIC_POLLER_ENABLED = "cluster.metric.poller.enabled";
  private static final String CLUSTER_METRIC_POLLER_GO_BACK_WINDOW_HOURS = "cluster.metric.poller.go_back_window.hours";
  // Default: 72 hours (3 days)
  private static final long DEFAULT_CLUSTER_METRIC_POLLER_GO_BACK_WINDOW_HOURS = 72L;
  // Filter for historical TSDB metrics - separate from CLUSTER_METRIC_TS_QUERIES
  // which filters real-time metrics. Empty = no filter (extract all).
  private static final String CLUSTER_METRIC_FILTER_TS_QUERIES = "cluster.metric.filter.ts_queries";

  /**
   * Returns the composite field itself, so values read from it follow the same precedence as these
   * getters.
   */
  public CdxCompositeConfiguration getConfiguration() {
    return config;
  }

  public ExporterType getExporterType() {
    // The stored value is uppercased before lookup, so "abc" is looked up as ABC; a value that
    // names no ExporterType constant makes valueOf throw IllegalArgumentException.
    return ExporterType.valueOf(config.getString(EXPORTER_TYPE).toUpperCase());
  }

  public boolean isYarnLogsUploadEnabled() {
    return getBoolean("telemetry.upload.job.logs", false);
  }

  public int getExtractorYarnPageSize() {
    // No fallback in this call, but the constructor's defaults supply 100 here and 101 for the
    // Oozie page size, so an unset key still yields a value.
    return getInt(EXTRACTOR_YARN_PAGE_SIZE);
  }

  public int getExtractorOoziePageSize() {
    return getInt(EXTRACTOR_OOZIE_PAGE_SIZE);
  }

  public boolean isExtractionPaused() {
    return getBoolean(IS_EXTRACTION_PAUSED, false);
  }

  public String getCmId() {
    return getString(CM_ID);
  }

  /**
   * Composite of the caller's configuration and the built-in defaults; every config-based getter
   * reads through it.
   */
  private final CdxCompositeConfiguration config;
  /**
   * Keyed by the service name captured from the Kerberos key patterns. The null key holds the
   * entry whose key has no service segment and acts as the fallback in the lookups below;
   * serviceKeytabs follows the same scheme.
   */
  private final Map<String, String> servicePrincipals;
  private final Map<String, String> serviceKeytabs;
  private final File tempDir;

  /**
   * Either the shared immutable default set or a HashSet built from the configured values, chosen
   * once in the constructor.
   */
  private final Set<String> propertiesToExcludeFromExtraction;
  @VisibleForTesting
  public static final ImmutableSet<String> HIVE_DEFAULT_PROPS_TO_EXCLUDE = ImmutableSet.of(
      "PARTITION_LEVEL_PRIVILEGE",
      "transient_lastDdlTime",
      "SORTBUCKETCOLSPREFIX",
      "EXTERNAL",
      "DO_NOT_UPDATE_STATS",
      "COLUMN_STATS_ACCURATE",
      "STATS_GENERATED_VIA_STATS_TASK","numFiles","numRows","rawDataSize","totalSize", "numPartitions");
  private final File discardDirectoryRoot;
  private final HdpExtractorOptions hdpExtractorOptions;

  /**
   * Throws IOException when the temp directory cannot be created. Throws IllegalArgumentException
   * when a required server key is missing or a Kerberos principal or keytab lacks its partner.
   * config must be assigned before any getter runs, since the sanity checks, the Kerberos scan and
   * the directory paths all read it.
   */
  public CdhExtractorOptions(Configuration sysConfig) throws IOException {
    Configuration defaults = new BaseConfiguration();
    // Each default here applies only when sysConfig lacks the key; the poll period is in seconds.
    defaults.addProperty(EXTRACTOR_POLL_PERIOD_SECS, 600);
    defaults.addProperty(EXTRACTOR_THREAD_POOL_SIZE, 10);
    defaults.addProperty(EXTRACTOR_YARN_PAGE_SIZE, 100);
    defaults.addProperty(EXTRACTOR_OOZIE_PAGE_SIZE, 101);
    defaults.addProperty(KERBEROS_TGT_RENEWAL_PERIOD, 60);

    // The temp, storage and discard directories are all derived from this key.
    defaults.addProperty("data.dir", "/var/lib/cloudera-scm-server");

    defaults.addProperty(MAX_INACTIVE_INTERVAL, 1800);

    // Seconds; read by getExtractorHiveMaxWait without a further fallback.
    defaults.addProperty(EXTRACTOR_HIVE_MAX_WAIT_SECS, 3600);

    defaults.addProperty(EXTRACTOR_HIVE_PART_BATCH_SIZE, 256);
    // Masking is on unless sysConfig sets this key to false.
    defaults.addProperty(PII_MASKING_ENABLED, true);

    //a simple regex to find credit card numbers in a string. Used to check
    //for leaks in query/script strings and other fields.
    defaults.addProperty(PII_MASKING_REGEX,
            "(4[0-9]{12}(?:[0-9]{3})?)|" +
            "(5[1-5][0-9]{14})|" +
            "(3[47][0-9]{13})|" +
            "(3(?:0[0-5]|[68][0-9])[0-9]{11})|" +
            "(6(?:011|5[0-9]{2})[0-9]{12})|" +
            "((?:2131|1800|35\\d{3})\\d{11})");

    //Note: This ordering ensures that the system configuration takes
    //precedence over the above defaults.
    CdxCompositeConfiguration allConfigs = new CdxCompositeConfiguration();
    allConfigs.addConfiguration(sysConfig, true);
    allConfigs.addConfiguration(defaults);
    config = allConfigs;

    //Initialize all members

    //Quick sanity test. The CM url, user and password getters fail if the keys are not present.
    getHomeDir();
    getCmUrl();
    getCmUser();
    getCmPassword();

    // Path is data.dir/temp; with data.dir set to /data this is /data/temp.
    tempDir = new File(getDataDir(), "temp");
    if (!tempDir.isDirectory()) {
      // mkdirs also returns false when a regular file already occupies the path, so that case ends
      // in IOException as well.
      if (!tempDir.mkdirs()) {
        throw new IOException("Cannot create temp directory " + tempDir.getAbsolutePath());
      }
    }

    servicePrincipals = Maps.newHashMap();
    serviceKeytabs = Maps.newHashMap();

    Pattern principalRegex = Pattern.compile(KERBEROS_PRINCIPAL_REGEX);
    Pattern keytabRegex = Pattern.compile(KERBEROS_KEYTAB_REGEX);
    // Scans every key in the merged configuration; a key can match at most one pattern since the
    // two differ in their final segment.
    for (Iterator<String> it = config.getKeys(); it.hasNext(); ) {
      String key = it.next();
      Matcher m = principalRegex.matcher(key);
      if (m.matches()) {
        // HashMap accepts the null group as a key, which is how the service-less default entry is
        // stored.
        servicePrincipals.put(m.group(1), config.getString(key));
      } else {
        m = keytabRegex.matcher(key);
        if (m.matches()) {
          serviceKeytabs.put(m.group(1), config.getString(key));
        }
      }
    }

    // both maps have to have the same keys
    for (String key : servicePrincipals.keySet()) {
      // Example: cdx.extractor.kerberos.hive.principal without cdx.extractor.kerberos.hive.keytab
      // fails with "No corresponding keytab found for service 'hive'"; a null key is reported as
      // default.
      Preconditions.checkArgument(serviceKeytabs.containsKey(key),
              "No corresponding keytab found for service '%s'.", ((key != null) ? key : "default"));
    }
    // Reverse check, so together the two loops require identical key sets in both maps.
    for (String key : serviceKeytabs.keySet()) {
      Preconditions.checkArgument(servicePrincipals.containsKey(key),
              "No corresponding principal found for service '%s'.", ((key != null) ? key : "default"));
    }


    // ArrayUtils.isEmpty treats both null and a zero-length array as empty, and either leads to
    // the default set.
    String[] propValues = config.getStringArray(HIVE_DEFAULT_PROPS_TO_EXCLUDE_PROP_NAME);
    // Configured values replace the default set entirely rather than adding to it.
    propertiesToExcludeFromExtraction = ArrayUtils.isEmpty(propValues) ? HIVE_DEFAULT_PROPS_TO_EXCLUDE
        : Sets.newHashSet(propValues);
    // With data.dir /data and no export.storage.directory key this resolves to
    // /data/export/discard; it is fixed at construction.
    discardDirectoryRoot = new File(getStorageDirectory(), DISCARD_DIRECTORY_NAME);

    // Receives the same composite, so it sees the same precedence of values.
    hdpExtractorOptions = new HdpExtractorOptions(config);
  }

  /**
   * Used for keys that must be present; a missing key throws IllegalArgumentException with the
   * message "<key> not set."
   */
  private String notNull(String key) {
    String value = getString(key);
    Preconditions.checkArgument(value != null, "%s not set.", key);
    return value;
  }

  public String getCmUrl() {
    return notNull(CM_URL);
  }

  public String getCmUser() {
    // Checks presence first, then passes the stored value through CryptoUtil.getClearText;
    // getCmPassword does the same.
    return CryptoUtil.getClearText(notNull(CM_USER));
  }

  public String getCmPassword() {
    return CryptoUtil.getClearText(notNull(CM_PASSWORD));
  }

  public String getDataDir() {
    return getString("data.dir");
  }

  public String getStorageDirectory() {
    // The storage key defaults to export and is joined under data.dir, then made absolute, so a
    // relative data.dir resolves against the working directory.
    return Paths.get(getDataDir(), getString("export.storage.directory", "export")).toAbsolutePath().toString();
  }

  /* This directory is for storing data temporarily before it is exported.
   * It is the 'temp' directory below the data directory.
   */
  public String getTempDir() {
    // Recomputes the path from data.dir rather than returning the tempDir field created in the
    // constructor.
    return new File(getDataDir(), "temp").getAbsolutePath();
  }

  public boolean getEnableSsl() {
    return getBoolean("telemetrypublisher.http.enable_ssl", false);
  }

  public int getExtractorPollPeriodSecs() {
    return getInt(EXTRACTOR_POLL_PERIOD_SECS);
  }

  public int getExtractorThreadPoolSize() {
    return getInt(EXTRACTOR_THREAD_POOL_SIZE);
  }

  public int getHttpPort() {
    // No default is set for the HTTP and debug ports, so these getInt calls rely on the key being
    // configured.
    return getInt(HTTP_PORT);
  }

  public int getDebugPort() {
    return getInt(DEBUG_PORT);
  }

  public String getDebugInterface() {
    return getString(DEBUG_SERVER_IF);
  }

  public String getKerberosPrincipal(String serviceName) {
    // Looks up the exact service first and falls back to the null-key default, returning null when
    // neither exists. With only cdx.extractor.kerberos.principal set, getKerberosPrincipal("hdfs")
    // returns that value; getKerberosKeytab works the same way.
    String principal = servicePrincipals.get(serviceName);
    return (principal != null) ? principal : servicePrincipals.get(null);
  }

  public String getKerberosKeytab(String serviceName) {
    String keytab = serviceKeytabs.get(serviceName);
    return (keytab != null) ? keytab : serviceKeytabs.get(null);
  }

  public int getKerberosTgtRenewalPeriodMins() {
    return getInt(KERBEROS_TGT_RENEWAL_PERIOD);
  }

  public String getHomeDir() {
    // Falls back to the JVM's working directory when home.dir is unset.
    return getString(CDH_EXTRACTOR_HOME, System.getProperty("user.dir"));
  }

  public String getRoleName() {
    return getString(CDH_EXTRACTOR_ROLE_NAME);
  }

  public String getCdh5LibPath() {
    // With home.dir /opt/ext this gives /opt/ext/libs/cdh5; the cdh6 and cdh7 getters differ only
    // in the last segment.
    return String.format("%s/libs/cdh5", getHomeDir());
  }

  public String getCdh6LibPath() {
    return String.format("%s/libs/cdh6", getHomeDir());
  }

  public String getCdh7LibPath() {
    return String.format("%s/libs/cdh7", getHomeDir());
  }

  public String getMRExtractorConfigPath() {
    return getString(MR_EXTRACT_JOB_CONFIG_FILE_PATH);
  }

  public String getTestCdhContextClass() {
    // Explicit null fallback, so an unset key yields null.
    return getString(TEST_CDH_CONTEXT_CLASS, null);
  }

  public boolean isClientTruststoreConfigured() {
    // Only the key's presence is checked; its value is not read here.
    return config.containsKey(CLIENT_TRUSTSTORE_CONF);
  }

  /**
   * True only when the key is set to "true"; unset or "false" keeps validation on.
   */
  public boolean isCertValidationDisabled() {
    return config.getBoolean(DISABLE_CERT_VALIDATION, false);
  }

  /**
   * Builds a new snapshot of every "com.wellerix.enterprise.ssl." key on each call. Later config
   * changes are not reflected in a returned instance.
   */
  public MapConfiguration getSSLConfig() {
    Map<String, Object> configuration = Maps.newHashMap();

    Iterator<String> iterator = config.getKeys();

    while (iterator.hasNext()) {
      String key = iterator.next();
      if (key.startsWith("com.wellerix.enterprise.ssl.")) {
        // Each matching key keeps its full prefix in the snapshot, and its value comes from the
        // composite's getLastProperty.
        configuration.put(key, config.getLastProperty(key));
      }
    }
    return new MapConfiguration(configuration);
  }

  private String getString(String propertyName) {
    return config.getString(propertyName);
  }

  private String getString(String propertyName, String defaultValue) {
    return config.getString(propertyName, defaultValue);
  }

  /**
   * Unlike the other private helpers this one has no fallback, so the result depends on a
   * configured value or a constructor default existing.
   */
  private int getInt(String propertyName) {
    return config.getInt(propertyName);
  }

  private long getLong(String propertyName, long defaultValue) {
    return config.getLong(propertyName, defaultValue);
  }

  private boolean getBoolean(String propertyName, boolean defaultValue) {
    return config.getBoolean(propertyName, defaultValue);
  }

  public long getMRJobsLookbackPeriod() {
    // Convert to millis
    Long mrJobsLookbackPeriod =
        getLong(MR_JOBS_LOOKBACK_PERIOD_IN_SECS, MR_JOBS_LOOKBACK_PERIOD_DEFAULT);
    // Seconds to milliseconds: the 120-second default gives 120,000.
    mrJobsLookbackPeriod = mrJobsLookbackPeriod * 1000;
    return mrJobsLookbackPeriod;
  }

  public long getMRJobsMaxLookbackPeriod() {
    Long mrJobsMaxLookbackPeriod =
        getLong(MR_JOBS_MAX_LOOKBACK_PERIOD_IN_SECS, MR_JOBS_MAX_LOOKBACK_PERIOD_DEFAULT_IN_SECS);
    // The one-hour default of 3,600 seconds becomes 3,600,000 ms.
    mrJobsMaxLookbackPeriod = mrJobsMaxLookbackPeriod * 1000;
    return mrJobsMaxLookbackPeriod;
  }

  public long getShsAppLoadingBufferPeriod() {
    // Unlike the MR getters, this key is read directly in milliseconds; the default is 60,000, and
    // the poller lookback below defaults to 120,000.
    return config.getLong("shs.app.loading.buffer.period", TimeUnit.MINUTES.toMillis(1));
  }

  public long getShsPollerLookbackPeriod() {
    return config.getLong("shs.poller.lookback.period", TimeUnit.MINUTES.toMillis(2));
  }

  public long getShsPollerMaxLookbackPeriod() {
    // -1 marks the Spark key as unset. Any other value, in seconds, wins over the shs key: 300
    // gives 300,000 ms. Setting the Spark key to -1 explicitly behaves like leaving it unset. In
    // that case the shs key, already in milliseconds, is used with a 3,600,000 default.
    long sparkMaxLookBackPeriodInSecs = config.getLong(SPARK_MAX_LOOK_BACK_PERIOD, -1);
    if (sparkMaxLookBackPeriodInSecs == -1) {
      return config.getLong("shs.poller.max.lookback.period", TimeUnit.HOURS.toMillis(1));
    } else {
      return sparkMaxLookBackPeriodInSecs * 1000;
    }
  }

  public String getCcsAccessKeyId() {
    // Explicit null fallback here and for the private key below.
    return config.getString("altus.access.key.id", null);
  }

  public String getCcsPrivateKey() {
    return config.getString("altus.private.key", null);
  }

  public long getExporterShutdownSeconds() {
    return config.getLong(EXPORTER_SHUTDOWN_TIMEOUT_SECONDS, 10L);
  }

  public String getCcsUrl() {
    return config.getString("telemetry.altus.url");
  }

  public boolean shouldExtractSigmaData() {
    // True when either this flag or local upload is on; shouldExtractNavData applies the same rule
    // with the navigator flag.
    return isSigmaEnabled() || isLocalUploadEnabled();
  }

  public boolean shouldExtractNavData() {
    return isNavigatorEnabled() || isLocalUploadEnabled();
  }

  public boolean isSigmaEnabled() {
    return config.getBoolean("telemetry.wa.enabled", false);
  }

  public boolean isNavOptEnabled() {
    return config.getBoolean("telemetry.navopt.enabled", false);
  }

  public boolean isNavigatorEnabled() {
    return config.getBoolean("telemetry.navigator.enabled", false);
  }

  public boolean isLocalUploadEnabled() {
    return config.getBoolean("telemetry.local.export.enabled", false);
  }

  public String getLocalUploadDir() {
    return config.getString("telemetry.local.export.path");
  }

  public String getS3BucketName() {
    return config.getString("aws.s3.bucket.name");
  }

  public String getS3Endpoint() {
    return config.getString("aws.s3.endpoint");
  }

  public String getAwsKey() {
    return config.getString("aws.access.key");
  }

  public String getAwsSecret() {
    return config.getString("aws.secret");
  }

  public int getExtractorHiveMaxWait() {
    return config.getInt(EXTRACTOR_HIVE_MAX_WAIT_SECS);
  }

  public int getExtractorHivePartBatchSize() {
    return config.getInt(EXTRACTOR_HIVE_PART_BATCH_SIZE);
  }

  public boolean isPiiMaskingEnabled() {
    // No fallback in the call; the constructor default keeps the key present.
    return config.getBoolean(PII_MASKING_ENABLED);
  }

  public Pattern getPiiMaskingRegex() {
    // Compiled anew on each call, so a syntactically invalid configured pattern throws
    // PatternSyntaxException here rather than at construction.
    return Pattern.compile(config.getString(PII_MASKING_REGEX));
  }

  public Set<String> getHiveTableAndViewPropertiesToExclude() {
    // Returns the set chosen in the constructor; when values were configured it is the HashSet
    // held by this object.
    return propertiesToExcludeFromExtraction;
  }

  public long getPushExtractorShutdownWaitTime() {
    return config.getLong(PUSH_EXTRACTOR_SHUTDOWN_WAIT_TIME, 5000);
  }

  public int getExtractorYarnMaxRetryCount() {
    // -1 is returned when the key is unset; the Oozie getter uses the same fallback.
    return config.getInt(EXTRACTOR_YARN_MAX_RETRIES, -1);
  }

  public int getExtractorOozieMaxRetryCount() {
    return config.getInt(EXTRACTOR_OOZIE_MAX_RETRIES, -1);
  }

  public String getAltusEnvName() {
    return config.getString(ALTUS_ENV_NAME);
  }

  public String getAltusClusterName() {
    return config.getString("altus.cluster.name");
  }

  public String getAltusClusterOwner() { return config.getString(ALTUS_CLUSTER_OWNER); }

  public String getAltusClusterType() { return config.getString(ALTUS_CLUSTER_TYPE); }

  public String getAltusClusterInstanceTypeWorker() { return config.getString(ALTUS_CLUSTER_INSTANCE_TYPE_WORKER); }

  public String getAltusClusterInstanceTypeComputeWorker() { return config.getString(ALTUS_CLUSTER_INSTANCE_TYPE_COMPUTE_WORKER); }

  public String getAltusClusterAwsRegion() { return config.getString(ALTUS_CLUSTER_AWS_REGION); }

  /**
   * getLong yields a primitive with a 0 fallback, boxed into the Long return type, so the result
   * is never null.
   */
  public Long getAltusClusterCreationTime() { return config.getLong(ALTUS_CLUSTER_CREATION_TIME, 0); }

  public long getLogAggregationRetries() {
    // Defaults to 120 when the key is unset.
    return config.getLong("yarn.log.aggregation.max.retries", 120);
  }
  public String getHdfsSuperuser() {
    return config.getString("telemetrypublisher.dfs.user");
  }

  public boolean isSparkBefore2_2Supported() {
    return config.getBoolean("spark.before2.2.supported", false);
  }

  public boolean isProxySupportEnabled() {
    return config.getBoolean("telemetrypublisher.proxy.enabled", false);
  }

  public String getProxyServer() {
    return config.getString("telemetrypublisher.proxy.server");
  }

  public String getProxyPort() {
    return config.getString("telemetrypublisher.proxy.port");
  }

  public String getProxyUser() {
    return config.getString("telemetrypublisher.proxy.user");
  }

  public String getProxyPassword() {
    return config.getString("telemetrypublisher.proxy.password");
  }

  public long getDatabusConnectionTimeout() {
    // Seconds from config become milliseconds: the 120-second default gives 120,000, and the
    // socket timeout below defaults to 60,000.
    return TimeUnit.SECONDS.toMillis(config.getLong("telemetry.databus.connection.timeout.seconds", DEFAULT_DATABUS_CONNECTION_TIMEOUT_SECONDS));
  }

  public long getDatabusSocketTimeout() {
    return TimeUnit.SECONDS.toMillis(config.getLong("telemetry.databus.socket.timeout.seconds", DEFAULT_DATABUS_SOCKET_TIMEOUT_SECONDS));
  }

  public long getDataExportThresholdPerHour() {
    // -1 when the key is unset.
    return config.getLong("telemetry.databus.exportedDataThresholdPerHour", -1);
  }

  public boolean isSmallFilesReportingEnabled() {
    return config.getBoolean("nav.smallfiles.reporting.enabled", false);
  }

  public String getHdfsTargetRootPathForSmallFiles() {
    return config.getString("nav.smallfiles.hdfs.staging.root.path", "/user/cloudera/navigator/smallfiles");
  }

  public String getHdfsServiceNameForStagingSmallFilesData() {
    return config.getString("nav.smallfiles.hdfs.staging.service.name");
  }

  public boolean isSafariAnalysisExtractionEnabled() {
    return config.getBoolean(SPARK_SAFARI_ANALYSIS_EXTRACTION_IS_ENABLED, false);
  }

  /**
   * A configured 7 gives 7 × 86,400,000 = 604,800,000 ms; the int constant is widened to long
   * before the multiply, so the product does not wrap.
   */
  public long getSafariStateRetentionPeriod() {
    // The key is in days and the value is returned in millis. The default is one day, 86,400,000.
    return MILLI_SECS_IN_A_DAY * config.getLong(SPARK_SAFARI_ANALYSIS_EXTRACTION_STATE_RETENTION_PERIOD, 1);
  }

  public File getDiscardDirectoryRoot() {
    return discardDirectoryRoot;
  }

  // returns milli seconds of retention of discard files
  public long getDiscardFilesRentionPeriod() {
    // Days from config, 2 by default, giving 172,800,000 ms; a zero or negative count returns -1
    // instead of a duration.
    int daysOfRention = config.getInt(DISARD_FILES_RENTION_IN_DAYS, DEFAULT_DISARD_FILES_RENTION_IN_DAYS);
    long retention = -1;
    if (daysOfRention > 0) {
      retention = TimeUnit.DAYS.toMillis(daysOfRention);
    }
    return retention;
  }

  public int getYarnJobExtractorsThreadCount() {
    return config.getInt(YARN_EXTRACTORS_THREAD_COUNT, DEFAULT_YARN_EXTRACTORS_THREAD_COUNT);
  }

  public int getYarnAppExtractorsThreadCount() {
    // Falls back to -1, which is returned unchanged; the job extractor count above falls back to
    // 1.
    return config.getInt(YARN_APP_EXTRACTORS_THREAD_COUNT, DEFAULT_YARN_APP_EXTRACTORS_THREAD_COUNT);
  }

  public long getMaxAllowedSizeForYarnJobs() {
    // Bytes in decimal units; the default is 20,000,000,000 here and in the Spark getter.
    return config.getLong(YARN_MAX_ALLOWED_FILE_SIZE, DEFAULT_YARN_MAX_ALLOWED_FILE_SIZE);
  }


  public long getMaxAllowedSizeForSparkJobs() {
    return config.getLong(SPARK_MAX_ALLOWED_FILE_SIZE, DEFAULT_SPARK_MAX_ALLOWED_FILE_SIZE);
  }

  /**
   * The instance built in the constructor from the same composite.
   */
  public HdpExtractorOptions getHdpExtractorOptions() {
    return hdpExtractorOptions;
  }

  /**
   * Get configured cluster metric time series queries.
   * Returns empty string if not configured.
   */
  public String getClusterMetricTsQueries() {
    return config.getString(CLUSTER_METRIC_TS_QUERIES, "");
  }

  /**
   * Get the polling interval in seconds for cluster metric collection.
   * Default is 3600 seconds (1 hour).
   */
  public long getClusterMetricPollIntervalSeconds() {
    // Returned as raw seconds, with no millisecond conversion, unlike the databus and lookback
    // getters.
    return config.getLong(CLUSTER_METRIC_POLL_INTERVAL_SECONDS, DEFAULT_CLUSTER_METRIC_POLL_INTERVAL_SECONDS);
  }

  /**
   * Get the rollup level configured for cluster metric queries.
   * Default is HOURLY (one sample per hour).
   */
  public String getClusterMetricRollupLevel() {
    // Returned as the configured string; it is not checked against any set of levels here.
    return config.getString(CLUSTER_METRIC_ROLLUP_LEVEL, DEFAULT_CLUSTER_METRIC_ROLLUP_LEVEL);
  }

  /**
   * @return true if historical TSDB poller is enabled
   */
  public boolean isClusterMetricPollerEnabled() {
    return config.getBoolean(CLUSTER_METRIC_POLLER_ENABLED, false);
  }

  /**
   * Get the go-back window in hours for historical TSDB extraction.
   * Default is 72 hours (3 days).
   */
  public long getClusterMetricPollerGoBackWindowHours() {
    // Returned as raw hours with no unit conversion.
    return config.getLong(CLUSTER_METRIC_POLLER_GO_BACK_WINDOW_HOURS, DEFAULT_CLUSTER_METRIC_POLLER_GO_BACK_WINDOW_HOURS);
  }

  /**
   * Get the filter metrics for historical TSDB extraction.
   * Separate from CLUSTER_METRIC_TS_QUERIES which filters real-time metrics.
   * Empty = no filter (extract ALL metrics).
   * Example: "hdfs_read_rate,disk_utilization"
   */
  public String getClusterMetricPollerFilterMetrics() {
    // Reads a different key from getClusterMetricTsQueries, so setting one leaves the other
    // unaffected.
    return config.getString(CLUSTER_METRIC_FILTER_TS_QUERIES, "");
  }
}
