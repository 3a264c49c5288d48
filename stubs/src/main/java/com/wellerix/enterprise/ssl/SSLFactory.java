// Stand-in for the maker's enterprise library SSLFactory: loads the client truststore named in the
// "com.wellerix.enterprise.ssl.client.truststore.*" options into JDK trust managers.
package com.wellerix.enterprise.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.configuration.Configuration;

public class SSLFactory {
  private static final String PREFIX = "com.wellerix.enterprise.ssl.";

  public enum Mode {
    CLIENT, SERVER
  }

  /** The trust managers built by init(). */
  public static class KeystoresFactory {
    private TrustManager[] trustManagers;

    public TrustManager[] getTrustManagers() {
      return trustManagers;
    }
  }

  private final Mode mode;
  private final Configuration conf;
  private final KeystoresFactory keystoresFactory = new KeystoresFactory();

  public SSLFactory(Mode mode, Configuration conf) {
    this.mode = mode;
    this.conf = conf;
  }

  public void init() throws IOException, GeneralSecurityException {
    String prefix = PREFIX + mode.name().toLowerCase() + ".truststore.";
    String location = conf.getString(prefix + "location");
    String password = conf.getString(prefix + "password");
    KeyStore trustStore = KeyStore.getInstance(conf.getString(prefix + "type", "jks"));
    try (InputStream in = new FileInputStream(location)) {
      trustStore.load(in, password == null ? null : password.toCharArray());
    }
    TrustManagerFactory factory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(trustStore);
    keystoresFactory.trustManagers = factory.getTrustManagers();
  }

  public KeystoresFactory getKeystoresFactory() {
    return keystoresFactory;
  }
}
