package com.wellerix.cdx.client;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.google.common.base.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates S3 clients from the configured AWS credentials, falling back to IAM instance roles.
 */
public class AwsS3ClientFactory {

  private final static Logger LOG = LoggerFactory.getLogger(AwsS3ClientFactory.class);

  /**
   * Explicit AWS keys take precedence over instance-profile credentials. Both branches return a
   * fresh client on every call.
   */
  public static AmazonS3 getS3Client(ExporterConfig config) {
    Optional<? extends AWSCredentials> credentialsOptional = config.getAwsCredentials();
    if (credentialsOptional.isPresent()) {
      return withEndpoint(new AmazonS3Client(credentialsOptional.get()), config.getS3Endpoint());
    } else {
      try {
        // false makes the provider refresh credentials on the calling thread rather than a
        // background one.
        return withEndpoint(new AmazonS3Client(new InstanceProfileCredentialsProvider(false)),
            config.getS3Endpoint());
      } catch (AmazonClientException ace) {
        LOG.error("Unable to configure S3 client with IAM roles.");
        // Rethrown after logging so callers still see why the S3 client could not be built.
        throw ace;
      }
    }
  }

  /**
   * Points the client at another S3 endpoint, with path-style bucket access, when one is set
   * (aws.s3.endpoint); otherwise the SDK's default endpoint is kept.
   */
  public static AmazonS3 withEndpoint(AmazonS3Client client, String endpoint) {
    if (StringUtils.isNotEmpty(endpoint)) {
      client.setEndpoint(endpoint);
      client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
    }
    return client;
  }
}
