// Stand-in for the maker's Altus SDK BasicAltusCredentials.
package com.wellerix.altus.authentication.credentials;

import lombok.Value;

@Value
public class BasicAltusCredentials implements AltusCredentials {
  String accessKeyId;
  String privateKey;
}
