// Stand-in for the maker's Altus SDK credentials: an access key id and its private key.
package com.wellerix.altus.authentication.credentials;

public interface AltusCredentials {
  String getAccessKeyId();

  String getPrivateKey();
}
