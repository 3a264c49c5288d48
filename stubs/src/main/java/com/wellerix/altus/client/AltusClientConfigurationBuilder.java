// Stand-in for the maker's Altus SDK AltusClientConfigurationBuilder.
package com.wellerix.altus.client;

public class AltusClientConfigurationBuilder {
  private String clientApplicationName;
  private String proxyUri;
  private String proxyUsername;
  private String proxyPassword;

  public static AltusClientConfigurationBuilder defaultBuilder() {
    return new AltusClientConfigurationBuilder();
  }

  public AltusClientConfigurationBuilder withClientApplicationName(String name) {
    this.clientApplicationName = name;
    return this;
  }

  /** A proxy such as "http://proxy.example:3128". */
  public AltusClientConfigurationBuilder withProxyUri(String proxyUri) {
    this.proxyUri = proxyUri;
    return this;
  }

  public AltusClientConfigurationBuilder withProxyUsername(String proxyUsername) {
    this.proxyUsername = proxyUsername;
    return this;
  }

  public AltusClientConfigurationBuilder withProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
    return this;
  }

  public AltusClientConfiguration build() {
    return new AltusClientConfiguration(clientApplicationName, proxyUri, proxyUsername,
        proxyPassword);
  }
}
