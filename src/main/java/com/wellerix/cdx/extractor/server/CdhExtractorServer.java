/*
 * Boots the extractor's embedded Jetty server. It merges system properties and any properties
 * files given as arguments into options, binds them under a JNDI name for the web app, builds a
 * plain or TLS connector on the configured port, and serves the classpath folder webapp at the
 * root path. Before Jetty starts, main registers per-stream JMX counters and a data-size bean,
 * rewrites the trust-store password system property, and starts a separate debug server. main then
 * blocks in join until Jetty stops.
 */
package com.wellerix.cdx.extractor.server;

import com.wellerix.cdx.client.util.CdxCompositeConfiguration;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.model.DefaultStreams;
import com.wellerix.cdx.extractor.model.TelemetryPublisherCounters;
import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.wellerix.cdx.extractor.model.TelemetryPublisherDataSize;
import com.wellerix.cdx.extractor.util.CryptoUtil;
import com.wellerix.enterprise.JmxUtil;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

public class CdhExtractorServer {

  private static final Logger LOG = Log.getLogger(CdhExtractorServer.class);
  /**
   * Standard JSSE system property that holds the trust-store password.
   */
  private static final String JAVAX_NET_SSL_TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";

  public static void main(String... args) throws Exception {

    // Handle the configuration
    final CdhExtractorOptions options = initConfigs(args);

    // Add JNDI environment variable for CDX
    new EnvEntry("java:comp/env/cm/CdhExtractorOptions", options, false);

    // Create a server
    final Server server = new Server();
    final ServerConnector connector;
    // With SSL on, SSLv3 is excluded first, then populate copies every key under
    // telemetrypublisher.ssl onto the factory, so configuration sets the key store and other TLS
    // settings.
    if (options.getEnableSsl()) {
      LOG.info("Enabling SSL");
      SslContextFactory ctxFactory = new SslContextFactory();
      ctxFactory.addExcludeProtocols("SSLv3");
      populate(options, "telemetrypublisher.ssl", ctxFactory);
      connector = new ServerConnector(server, ctxFactory);
    } else {
      connector = new ServerConnector(server);
    }
    connector.setPort(options.getHttpPort());
    server.setConnectors(new Connector[] { connector });

    // Prepare the context
    final WebAppContext context = new WebAppContext();
    context.setContextPath("/");

    // The web app (web.xml and the Spring context) is the classpath folder "webapp".
    String webDir = CdhExtractorServer.class.getClassLoader().getResource("webapp").toURI().toString();
    context.setResourceBase(webDir);
    // The web app loads classes from the server's class loader first, including the
    // CdhExtractorOptions type bound in JNDI above.
    context.setParentLoaderPriority(true);

    HandlerList handlers = new HandlerList();
    handlers.setHandlers(new Handler[]{context, new DefaultHandler()});

    server.setHandler(context);

    // Both steps run before server.start, so the counters map and the rewritten system property
    // are in place before the web app initialises.
    registerTelemetryPublisherJMXBeans(options);

    fixSSLTrustStorePropertiesIfProvided();

    TelemetryPublisherDebugServer debugServer = new TelemetryPublisherDebugServer(options);
    debugServer.start();

    // Start
    server.start();
    server.join();
  }

  /**
   * Acts only when the property is set and non-empty. The value goes through
   * CryptoUtil.getClearText and is stored back, so later readers of the property get the result.
   */
  private static void fixSSLTrustStorePropertiesIfProvided() {
    String sslPassword = System.getProperty(JAVAX_NET_SSL_TRUST_STORE_PASSWORD);
    // no ssl password, so just bail
    if (StringUtils.isEmpty(sslPassword)) {
      return;
    }
    sslPassword = CryptoUtil.getClearText(sslPassword);
    System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASSWORD, sslPassword);
  }

  /**
   * Creates one counters bean per default stream, registers it under an object name carrying the
   * stream name and stores it in the shared singleton map. A failure for one stream is logged and
   * skipped, which leaves that stream out of the map. The data-size bean has no such catch, so its
   * failure aborts startup.
   */
  private static void registerTelemetryPublisherJMXBeans(CdhExtractorOptions options) {
    Set<String> defaultStreams = DefaultStreams.getDefaultStreams();

    TelemetryPublisherCountersMap tpCounters = TelemetryPublisherCountersMap.getInstance();
    for (String streamName : defaultStreams) {
      try {
        TelemetryPublisherCounters c = new TelemetryPublisherCounters(streamName);
        JmxUtil.register(c, String.format("com.wellerix.cdx.extractor.model:type=TelemetryPublisherCountersMXBean,stream=%s", streamName));
        tpCounters.put(streamName, c);
      } catch (Exception ex) {
        LOG.info("Failed to register counter", ex);
      }
    }

    long dataThreshold = options.getDataExportThresholdPerHour();
    TelemetryPublisherDataSize dataSizeBean = new TelemetryPublisherDataSize(dataThreshold);
    JmxUtil.register(dataSizeBean, "com.wellerix.cdx.extractor.model:type=TelemetryPublisherDatasizeMXBean");
    tpCounters.setDataSizeBean(dataSizeBean);
  }

  /**
   * Layers configuration in order: an in-memory BaseConfiguration added with the flag true, then
   * system properties, then each argument loaded as a properties file. A file that fails to load
   * is rethrown unchecked and stops startup.
   */
  private static CdhExtractorOptions initConfigs(String... configs) throws IOException {
    CdxCompositeConfiguration allConfigs = new CdxCompositeConfiguration();
    allConfigs.addConfiguration(new BaseConfiguration(), true);
    allConfigs.addConfiguration(new SystemConfiguration());
    for (String config : configs) {
      try {
        allConfigs.addConfiguration(new PropertiesConfiguration(config));
      } catch (ConfigurationException ce) {
        throw new RuntimeException(ce);
      }
    }
    return new CdhExtractorOptions(allConfigs);
  }


  /**
   * Maps each key under prefix to the bean property named by the rest of the key. For prefix
   * telemetrypublisher.ssl (22 characters), key telemetrypublisher.ssl.trustStorePath yields
   * trustStorePath, taken from index 23. A key with no writable property fails the Preconditions
   * check with IllegalArgumentException.
   */
  private static void populate(CdhExtractorOptions options, String prefix, Object bean) {
    Iterator<String> opts = options.getConfiguration().getKeys(prefix);
    while (opts.hasNext()) {
      String optName = opts.next();
      String beanProperty = optName.substring(prefix.length() + 1);
      Preconditions.checkArgument(
          PropertyUtils.isWriteable(bean, beanProperty),
          "Object of type %s has no property named %s.",
          bean.getClass().getName(),
          beanProperty);

      try {
        // The last value of each key is used. The two password keys pass through
        // CryptoUtil.getClearText before being set, and any setter failure is rethrown unchecked.
        Object propertyValue = options.getConfiguration().getLastProperty(optName);
        if ("telemetrypublisher.ssl.keyStorePassword".equals(optName)
            || "telemetrypublisher.ssl.keyManagerPassword".equals(optName)) {
          propertyValue = CryptoUtil.getClearText((String) propertyValue);
        }
        BeanUtils.setProperty(bean, beanProperty, propertyValue);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }
}
