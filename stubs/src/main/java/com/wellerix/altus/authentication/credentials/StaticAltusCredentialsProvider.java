// Stand-in for the maker's Altus SDK StaticAltusCredentialsProvider: always the same credentials.
package com.wellerix.altus.authentication.credentials;

public class StaticAltusCredentialsProvider implements AltusCredentialsProvider {
  private final AltusCredentials credentials;

  public StaticAltusCredentialsProvider(AltusCredentials credentials) {
    this.credentials = credentials;
  }

  @Override
  public AltusCredentials getCredentials() {
    return credentials;
  }
}
