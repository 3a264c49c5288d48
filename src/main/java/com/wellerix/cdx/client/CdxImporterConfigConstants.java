/*
 * Property keys read by the bulk importer for S3 credentials, bucket and endpoint, the local temp
 * directory, the compression format and whether done files are kept.
 */
package com.wellerix.cdx.client;

public class CdxImporterConfigConstants {
  public static final String AWS_KEY = "aws.access.key";
  public static final String AWS_SECRET = "aws.secret";
  public static final String S3_BUCKET_NAME = "aws.s3.bucket.name";
  public static final String S3_ENDPOINT = "aws.s3.endpoint";
  public static final String IMPORTER_TMP_DIR = "import.tmp.dir";
  public static final String COMPRESSION_TYPE = "import.compression.type";
  public static final String RETAIN_DONE = "import.retain.done";
}
