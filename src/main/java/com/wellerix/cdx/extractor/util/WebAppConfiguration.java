/*
 * Builds the web application's Spring beans: extractor options looked up once through JNDI and
 * kept in a field, a JSON mapper that handles Joda time types, and a trust manager provider chosen
 * from those options. The provider bean reads the options through the options bean method, so both
 * beans share the same cached lookup result.
 */
package com.wellerix.cdx.extractor.util;

import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ssl.TrustManagerProvider;
import com.wellerix.enterprise.ssl.SSLFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for the web application; options are looked up through JNDI.
 */
@Configuration
public class WebAppConfiguration extends BaseConfiguration {
  private static final Logger LOG = LoggerFactory.getLogger(WebAppConfiguration.class);
  private CdhExtractorOptions cdhExtractorOptions = null;

  @Bean
  public CdhExtractorOptions cdhExtractorOptions() throws IOException {
    LOG.info("Loading CdhExtractorOptions in cdx-server.");

    // The null check lets later calls reuse the first lookup result instead of querying JNDI
    // again; a failed lookup is rethrown unchecked, wrapping the NamingException.
    if (cdhExtractorOptions == null) {
      try {
        InitialContext env = new InitialContext();
        cdhExtractorOptions = (CdhExtractorOptions) env.lookup(
            "java:comp/env/cm/CdhExtractorOptions");
      } catch (NamingException ne) {
        throw new RuntimeException(ne);
      }
    }
    return cdhExtractorOptions;
  }

  @Bean
  public ObjectMapper webappObjectMapper() {
    ObjectMapper mapper = new ObjectMapper();
    // Joda module is required for serializing Joda time objects.
    mapper.registerModule(new JodaModule());
    return mapper;
  }

  @Bean
  public TrustManagerProvider getTrustManagerProvider() throws IOException, GeneralSecurityException {
    // Disabled validation is checked first, so it wins even when a client truststore is also
    // configured; with neither option set, the provider is given null.
    if (cdhExtractorOptions().isCertValidationDisabled()) {
      TrustManager[] tMgr = new TrustManager[1];
      tMgr[0] = new AcceptAllTrustManager();
      return new TrustManagerProvider(tMgr);
    } else if (cdhExtractorOptions().isClientTruststoreConfigured()) {
      SSLFactory configurator = new SSLFactory(SSLFactory.Mode.CLIENT, cdhExtractorOptions().getSSLConfig());
      configurator.init();
      return new TrustManagerProvider(configurator.getKeystoresFactory().getTrustManagers());
    } else {
      return new TrustManagerProvider(null);
    }
  }
}
