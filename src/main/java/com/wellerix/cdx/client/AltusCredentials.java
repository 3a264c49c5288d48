/*
 * Immutable holder pairing an access key id with a private key; ExporterConfig fills it with
 * already-decrypted values.
 */
package com.wellerix.cdx.client;

public class AltusCredentials {

  private final String accessKeyId;
  private final String privateKey;

  public AltusCredentials(String accessKeyId, String privateKey) {
    this.accessKeyId = accessKeyId;
    this.privateKey = privateKey;
  }

  public String getAccessKeyId() {
    return accessKeyId;
  }

  public String getPrivateKey() {
    return privateKey;
  }

}
