// Stand-in for the maker's Databus SDK DbusClientBuilder.
package com.wellerix.altus.dbus.api;

import com.wellerix.altus.authentication.credentials.AltusCredentialsProvider;
import com.wellerix.altus.client.AltusClientConfiguration;

public class DbusClientBuilder {
  private AltusClientConfiguration configuration;
  private AltusCredentialsProvider credentials;
  private String endPoint;

  public static DbusClientBuilder defaultBuilder() {
    return new DbusClientBuilder();
  }

  public DbusClientBuilder withClientConfiguration(AltusClientConfiguration configuration) {
    this.configuration = configuration;
    return this;
  }

  public DbusClientBuilder withCredentials(AltusCredentialsProvider credentials) {
    this.credentials = credentials;
    return this;
  }

  /** The Databus service URL, e.g. "http://127.0.0.1:19100". */
  public DbusClientBuilder withEndPoint(String endPoint) {
    this.endPoint = endPoint;
    return this;
  }

  public DbusClient build() {
    return new DbusClient(configuration, credentials, endPoint);
  }
}
