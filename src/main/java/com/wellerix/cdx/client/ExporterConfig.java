/*
 * Wraps a Properties object as the exporter's configuration. The constructor fills in defaults for
 * missing keys, then checks that data.dir is set and that each enabled upload target (S3 or
 * Databus) has what it needs, throwing IllegalArgumentException otherwise. Typed getters parse
 * values from the caller's own Properties on every call, so defaults written here and later put or
 * putAll calls are seen by both sides. Altus keys and the proxy password are stored encrypted and
 * decrypted on read through EncryptUtil. Identity fields such as cluster and service ids are not
 * properties; callers set them after construction.
 */
package com.wellerix.cdx.client;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.wellerix.cdx.client.impl.bulk.CdxBulkExporter;
import com.wellerix.cdx.client.impl.bulk.Format;
import com.wellerix.cdx.client.impl.bulk.store.CompressionType;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.crypto.EncryptUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExporterConfig {

  private static final Logger LOG = LoggerFactory.getLogger(ExporterConfig.class);
  /**
   * The caller's Properties, held without copying; the defaults, put, putAll and every property
   * getter go through it.
   */
  private final Properties p;
  public static final long DEFAULT_MAX_LOOK_BACK = -1;
  public static final String UNKNOWN_SERVICE_NAME = "unknownServiceName";
  public static final long DEFAULT_MAX_RETENTION_PERIOD_IN_DAYS_FOR_DISCARDED_FILE = -1;

  private String cmId;
  private String clusterId;
  private String cmClusterUuid;
  private String clusterDisplayName;
  private String serviceId;
  private String serviceType;
  private Collection<Class<?>> schemaClasses;
  private VersionString version;
  private CdxBulkExporter.RecordStoreType storeType;

  // Root directory for discarded records.
  private File discardDirectoryRoot;
  // Maximum look-back period for records to upload.
  private long maxLookbackPeriod;

  // Name of the telemetry service.
  private String serviceName;

  // Duration in days that discarded files can be retained.
  private long maxRetentionPeriodForDiscardedFiles;


  /**
   * Throws NullPointerException for null props. Defaults are written before validation, so
   * validation sees the filled-in set; when Databus upload is enabled it also decrypts the Altus
   * values, so bad ciphertext fails construction with a RuntimeException.
   */
  public ExporterConfig(Properties props) {
    Preconditions.checkNotNull(props);
    this.p = props;
    setDefaultProperties();
    validateProperties();
  }

  public String getCmId() {
    return cmId;
  }

  public void setCmId(String cmId) {
    this.cmId = cmId;
  }

  public String getClusterId() {
    return clusterId;
  }

  public void setClusterId(String clusterId) {
    this.clusterId = clusterId;
  }

  public String getServiceId() {
    return serviceId;
  }

  public void setServiceId(String serviceId) {
    this.serviceId = serviceId;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getServiceType() {
    return serviceType;
  }

  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  public String getCmClusterUuid() {
    return cmClusterUuid;
  }

  public void setCmClusterUuid(String cmClusterUuid) {
    this.cmClusterUuid = cmClusterUuid;
  }

  public Properties getProperties() {
    return p;
  }

  public void put(Object key, Object value) {
    // Writes straight into the shared Properties, so later getter calls see the new value, but no
    // validation is run again.
    p.put(key, value);
  }

  protected Object get(String key) {
    return p.get(key);
  }

  public String getProperty(String key) {
    // Uses containsKey and get rather than Properties.getProperty, so defaults chained into a
    // Properties instance are not consulted, and a non-String value comes back through its
    // toString.
    return p.containsKey(key) ? get(key).toString() : null;
  }

  protected long getLong(String key) {
    // Has no fallback: a missing key reaches Long.valueOf(null) and throws NumberFormatException,
    // so callers rely on the key being set or defaulted.
    return Long.valueOf(getProperty(key));
  }

  protected boolean getBoolean(String key, boolean defaultValue) {
    // A present value gives true only when it equals 'true' ignoring case; for example 'yes' gives
    // false, and only an absent key yields defaultValue.
    return p.containsKey(key) ? Boolean.valueOf(getProperty(key)) : defaultValue;
  }

  protected int getInt(String key) {
    // Same rule as getLong: a missing key throws NumberFormatException from Integer.valueOf(null).
    return Integer.valueOf(getProperty(key));
  }

  public Collection<Class<?>> getSchemaClasses() {
    return schemaClasses;
  }

  public void setSchemaClasses(Collection<Class<?>> schemaClasses) {
    this.schemaClasses = schemaClasses;
  }

  public void setVersion(VersionString version) {
    this.version = version;
  }

  public VersionString getVersion() {
    return this.version;
  }

  public CdxBulkExporter.RecordStoreType getStoreType() {
    return storeType;
  }

  public void setStoreType(CdxBulkExporter.RecordStoreType storeType) {
    this.storeType = storeType;
  }

  public void putAll(Properties overrides) {
    // Like put, this overrides values after validation without checking them again.
    p.putAll(overrides);
  }

  public boolean isDatabusUploadEnabled() {
    // Enabled when either flag is 'true'; validateProperties uses the same test to require the
    // Databus url and Altus credentials.
    boolean navOpt = getBoolean("telemetry.navopt.enabled", false);
    boolean sigma = getBoolean("telemetry.wa.enabled", false);

    return navOpt || sigma;
  }

  public boolean isS3UploadEnabled() {
    return getBoolean("telemetry.navigator.enabled", false);
  }

  public boolean isLocalUploadEnabled() {
    return getBoolean("telemetry.local.export.enabled", false);
  }

  private void validateProperties() {
    Properties p = getProperties();
    // data.dir has no default, and getStorageDirectory builds its path from it.
    Preconditions.checkArgument(p.containsKey("data.dir"));

    boolean s3 = getBoolean("telemetry.navigator.enabled", false);
    if (s3) {
      // Only checked when the navigator flag is 'true'; an unset or empty bucket name then fails
      // construction.
      Preconditions.checkArgument(StringUtils.isNotEmpty(getS3BucketName()),
          "Navigator upload requires an S3 bucket name");
    }

    boolean navOpt = getBoolean("telemetry.navopt.enabled", false);
    boolean sigma = getBoolean("telemetry.wa.enabled", false);
    if (navOpt || sigma) {
      // getAltusCredentials decrypts both stored values here, so an undecryptable value surfaces
      // as a RuntimeException rather than an IllegalArgumentException.
      Preconditions.checkArgument(getDatabusUrl().isPresent(), "Sigma/NavOpt upload requires Databus url");
      Preconditions.checkArgument(getAltusCredentials().isPresent(), "Sigma/NavOpt upload requires Altus credentials");
    }
  }

  /**
   * Sets default values for export period, max file size, format, compression type,
   * removal of uploaded files, upload buffer size and storage directory when they are
   * not configured, and resets look-back period, discarded file retention and service name.
   */
  private void setDefaultProperties() {
    Properties p = getProperties();
    // Each default only fills an absent key; a value the caller supplied is never overwritten.
    if (!p.containsKey("export.period")) {
      // Export periodically
      p.put("export.period", String.valueOf(60));
    }

    if (!p.containsKey(ConfigurationConstants.MAX_FILE_SIZE)) {
      // Export if file size grows greater than 100MB
      long mb = 1024l * 1024l;
      // 100 x 1024 x 1024 = 104857600 bytes, stored as a string like every other default so that
      // getLong can parse it.
      long maxFileSize = 100l * mb;
      p.put(ConfigurationConstants.MAX_FILE_SIZE, String.valueOf(maxFileSize));
    }

    if (!p.containsKey("export.format")) {
      // JSON format default
      p.put("export.format", Format.JSON.name());
    }

    if (!p.containsKey("export.compression.type")) {
      // No compression by default
      p.put("export.compression.type", CompressionType.NONE.name());
    }

    if (!p.containsKey(ConfigurationConstants.REMOVE_UPLOADED)) {
      // Remove uploaded files by default
      p.put(ConfigurationConstants.REMOVE_UPLOADED, String.valueOf(true));
    }

    if (!p.containsKey(ConfigurationConstants.UPLOAD_BUFFER_SIZE)) {
      // Default upload buffer size
      p.put(ConfigurationConstants.UPLOAD_BUFFER_SIZE, String.valueOf(1024));
    }

    if (!p.containsKey(ConfigurationConstants.STORAGE_DIRECTORY)) {
      // Default storage directory
      p.put(ConfigurationConstants.STORAGE_DIRECTORY, "export");
    }

    // These three are plain fields, not properties, so each construction resets them and callers
    // must use the setters afterwards to change them.
    setMaxLookbackPeriod(DEFAULT_MAX_LOOK_BACK);

    setMaxRetentionPeriodForDiscardedFiles(DEFAULT_MAX_RETENTION_PERIOD_IN_DAYS_FOR_DISCARDED_FILE);

    setServiceName(UNKNOWN_SERVICE_NAME);

  }

  public long getExportPeriod() {
    return getLong("export.period");
  }

  public String getStorageDirectory() {
    // For example, data.dir '/var/data' with the default 'export' gives '/var/data/export'.
    return Paths.get(getDataDir(), getProperty(ConfigurationConstants.STORAGE_DIRECTORY))
        .toAbsolutePath().toString();
  }

  public long getMaxFileSize() {
    return getLong(ConfigurationConstants.MAX_FILE_SIZE);
  }

  public Format getFileFormat() {
    // The stored name is upper-cased first, so 'json' matches Format.JSON; an unknown name throws
    // IllegalArgumentException from valueOf.
    return Format.valueOf(getProperty("export.format").toUpperCase());
  }

  public CompressionType getCompressionType() {
    return CompressionType.valueOf(getProperty("export.compression.type").toUpperCase());
  }

  public boolean getRemoveUploaded() {
    // parseBoolean gives true only for 'true' in any case; every other value gives false.
    return Boolean.parseBoolean(getProperty(ConfigurationConstants.REMOVE_UPLOADED));
  }

  private String getDataDir() {
    return getProperty("data.dir");
  }

  public Optional<String> getDatabusUrl() {
    return Optional.fromNullable(getProperty("telemetry.altus.url"));
  }

  public int getUploadBuffersize() {
    return getInt(ConfigurationConstants.UPLOAD_BUFFER_SIZE);
  }

  public Optional<AltusCredentials> getAltusCredentials() {

    String id = getProperty("altus.access.key.id");
    String key = getProperty("altus.private.key");

    // Both decrypted values must be non-empty, otherwise the result is absent. Each value is
    // decrypted once for the check and again for the result.
    if (!StringUtils.isEmpty(getAltusAccessKeyId(id))
        && !StringUtils.isEmpty(getAltusPrivateKey(key))) {
      return Optional.of(new AltusCredentials(getAltusAccessKeyId(id), getAltusPrivateKey(key)));
    } else {
      return Optional.absent();
    }
  }

  public static String getAltusPrivateKey(String enc) {
    try {
      // A null input stays null. Literal backslash-n pairs in the decrypted text become real
      // newline characters, and a GeneralSecurityException is rethrown unchecked.
      return enc == null ? null : EncryptUtil.decryptUsingEnvironment(enc, "MGMT_DAEMON_CREDENTIAL_PASSWORD").replace("\\n", "\n");
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  public static String getAltusAccessKeyId(String enc) {
    try {
      return enc == null ? null : EncryptUtil.decryptUsingEnvironment(enc, "MGMT_DAEMON_CREDENTIAL_PASSWORD");
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  public Optional<? extends AWSCredentials> getAwsCredentials() {
    // Absent only when both key and secret are empty; if just one is set, BasicAWSCredentials is
    // still built from the two values as they stand.
    if (StringUtils.isEmpty(getAwsAccessKeyId()) && StringUtils.isEmpty(getAwsSecret())) {
      return Optional.absent();
    }
    return Optional.of(new BasicAWSCredentials(getAwsAccessKeyId(), getAwsSecret()));
  }

  private String getAwsAccessKeyId() {
    return getProperty(ConfigurationConstants.AWS_KEY);
  }

  private String getAwsSecret() {
    return getProperty(ConfigurationConstants.AWS_SECRET);
  }

  public String getS3BucketName() {
    return getProperty(ConfigurationConstants.S3_BUCKET_NAME);
  }

  public String getS3Endpoint() {
    return getProperty(ConfigurationConstants.S3_ENDPOINT);
  }

  public String getLocalPathDir() {
    return getProperty(ConfigurationConstants.LOCAL_UPLOAD_DIR);
  }

  public String getAltusClusterName() {
    return getProperty(ConfigurationConstants.ALTUS_CLUSTER_NAME);
  }

  public String getStringProperty(String propertyName, String defaultValue) {
    String val = getProperty(propertyName);
    return val == null ? defaultValue : val;
  }

  public Properties getDatabusHeaderProperties() {
    Properties databusProperties = new Properties();
    Enumeration<Object> keys = p.keys();

    while (keys.hasMoreElements()) {
      // Every key is cast to String here, so any key added through put must be a String.
      String keyName = (String) keys.nextElement();
      if (keyName.startsWith(ConfigurationConstants.DATABUS_HEADER_PROPERTY_PREFIX)) {
        // Drops the prefix plus one separator character: 'databus.header.foo' becomes 'foo'.
        String databusPropertyName = keyName.substring(ConfigurationConstants.DATABUS_HEADER_PROPERTY_PREFIX.length() + 1);
        databusProperties.put(databusPropertyName, p.getProperty(keyName));
      }
    }
    return databusProperties;
  }

  public String getClusterType() {
    return getStringProperty(ConfigurationConstants.CLUSTER_TYPE, "REGULAR");
  }

  public String getClusterDisplayName() {
    return clusterDisplayName;
  }

  public void setClusterDisplayName(String clusterDisplayName) {
    this.clusterDisplayName = clusterDisplayName;
  }

  public boolean isProxySupportEnabled() {
    return getBoolean("telemetrypublisher.proxy.enabled", false);
  }

  public String getProxyServer() {
    return getProperty("telemetrypublisher.proxy.server");
  }

  public int getProxyPort() {
    // A missing port key throws NumberFormatException, as in getInt.
    return getInt("telemetrypublisher.proxy.port");
  }

  public String getProxyUser() {
    return getProperty("telemetrypublisher.proxy.user");
  }

  public String getProxyPassword() {
    final String password = getProperty("telemetrypublisher.proxy.password");
    try {
      // Decrypted on every call, in the same way as the Altus access key id; null when unset.
      return password == null ? null : EncryptUtil.decryptUsingEnvironment(password, "MGMT_DAEMON_CREDENTIAL_PASSWORD");
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  public String getProxyScheme() {
    return getStringProperty("telemetrypublisher.proxy.scheme", "http");
  }

  public long getDatabusConnectionTimeout() {
    return getLong(ConfigurationConstants.DATABUS_CONNECTION_TIMEOUT_SECONDS);
  }

  public long getDatabusSocketTimeout() {
    return getLong(ConfigurationConstants.DATABUS_SOCKET_TIMEOUT_SECONDS);
  }

  @Override
  public String toString() {
    String classes = "";
    if (schemaClasses != null && !schemaClasses.isEmpty()) {
      // Names are sorted so the output does not depend on the collection's iteration order; a null
      // or empty collection prints as an empty string.
      classes = schemaClasses.stream()
          .map(c -> c.getName())
          .sorted()
          .collect(Collectors.toList())
          .toString();
    }

    // Only the identity fields are listed; neither the properties nor any credentials are printed.
    return MoreObjects.toStringHelper(this)
        .add("cmId", cmId)
        .add("clusterId", clusterId)
        .add("cmClusterUuid", cmClusterUuid)
        .add("serviceId", serviceId)
        .add("serviceType", serviceType)
        .add("schemaClasses", classes)
        .add("version", version)
        .add("storeType", storeType)
        .add("serviceName", serviceName)
        .toString();
  }

  public void setDiscardDirectoryRoot(File discardDirectoryRoot) {
    this.discardDirectoryRoot = discardDirectoryRoot;
  }

  public File getDiscardDirectoryRoot() {
    return discardDirectoryRoot;
  }

  public long getMaxlookbackPeriod() {
    return maxLookbackPeriod;
  }

  public void setMaxLookbackPeriod(long maxLookbackPeriod) {
    this.maxLookbackPeriod = maxLookbackPeriod;
  }

  public long getMaxRetentionPeriodForDiscardedFiles() {
    return maxRetentionPeriodForDiscardedFiles;
  }

  public void setMaxRetentionPeriodForDiscardedFiles(long maxRetentionPeriodForDiscardedFiles) {
    this.maxRetentionPeriodForDiscardedFiles = maxRetentionPeriodForDiscardedFiles;
  }
}
