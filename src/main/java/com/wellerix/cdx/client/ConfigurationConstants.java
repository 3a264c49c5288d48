/*
 * Property keys read by ExporterConfig. Several of them get a value in ExporterConfig's defaults
 * when the caller leaves them unset: storage directory, max file size, remove-uploaded and upload
 * buffer size. The rest have no default there and are read only when needed.
 */
package com.wellerix.cdx.client;

public class ConfigurationConstants {

  /**
   * A relative name that getStorageDirectory resolves under data.dir; it defaults to 'export'.
   */
  public static final String STORAGE_DIRECTORY = "export.storage.directory";
  public static final String MAX_FILE_SIZE = "export.max.file.size";
  public static final String REMOVE_UPLOADED = "export.remove.uploaded";
  public static final String UPLOAD_BUFFER_SIZE = "export.upload.buffer.size";
  public static final String CLUSTER_TYPE = "cluster.type";
  public static final String AWS_KEY = "aws.access.key";
  public static final String AWS_SECRET = "aws.secret";
  public static final String S3_BUCKET_NAME = "aws.s3.bucket.name";
  public static final String S3_ENDPOINT = "aws.s3.endpoint";
  /**
   * Only read through getLocalPathDir, which returns null when the key is unset.
   */
  public static final String LOCAL_UPLOAD_DIR = "telemetry.local.export.path";
  public static final String ALTUS_CLUSTER_NAME = "altus.cluster.name";

  // Configs for Databus Client timeout
  public static final String DATABUS_CONNECTION_TIMEOUT_SECONDS = "telemetry.databus.connection.timeout.seconds";
  /**
   * Read with getLong and no default, so both timeout keys must be set before their getters are
   * called.
   */
  public static final String DATABUS_SOCKET_TIMEOUT_SECONDS = "telemetry.databus.socket.timeout.seconds";

  // Config for the maximum data allowed to be exported per hour
  public static final String DATABUS_EXPORTED_THRESHOLD_PER_HOUR = "telemetry.databus.exportedDataThresholdPerHour";

  // Prefix of the properties used as extra Databus headers
  public static final String DATABUS_HEADER_PROPERTY_PREFIX = "databus.header";
}
