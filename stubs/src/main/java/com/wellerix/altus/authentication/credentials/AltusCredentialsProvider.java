// Stand-in for the maker's Altus SDK AltusCredentialsProvider.
package com.wellerix.altus.authentication.credentials;

public interface AltusCredentialsProvider {
  AltusCredentials getCredentials();
}
