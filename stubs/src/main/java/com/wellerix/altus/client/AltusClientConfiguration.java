// Stand-in for the maker's Altus SDK client configuration: the application name sent as the user
// agent, and an optional HTTP proxy with its credentials.
package com.wellerix.altus.client;

import lombok.Value;

@Value
public class AltusClientConfiguration {
  String clientApplicationName;
  String proxyUri;
  String proxyUsername;
  String proxyPassword;
}
