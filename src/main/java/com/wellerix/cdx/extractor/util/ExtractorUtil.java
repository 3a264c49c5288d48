package com.wellerix.cdx.extractor.util;

import com.wellerix.cdx.extractor.ssl.TrustManagerProvider;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.feature.LoggingFeature;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.http.auth.SpnegoAuthSupplier;

/**
 * Helpers shared by the pull extractors.
 */
public class ExtractorUtil {
  private static final Pattern UUID_PATTERN = Pattern.compile(
      "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

  /**
   * The user to reach the cluster as: on a secure cluster the Kerberos login of the executor,
   * otherwise the given user, or the login user when none is given.
   */
  public static UserGroupInformation makeUgi(CdhHadoopObjectFactory factory,
      HadoopConfiguration conf, String user) {
    if (conf.isSecure() || StringUtils.isEmpty(user)) {
      return factory.getLoginUser();
    }
    return factory.createRemoteUser(user);
  }

  /**
   * A JAX-RS proxy for the REST API at url. JSON fields the response classes lack are ignored.
   * With isSecure the requests authenticate with SPNEGO as the current Kerberos login; with
   * isSslEnabled TLS trusts what the provider gives (the JVM's defaults when it gives nothing).
   * A verbose client logs its requests and responses.
   */
  public static <T> T createClient(Class<T> iface, String url, boolean verbose, boolean isSecure,
      boolean isSslEnabled, TrustManagerProvider trustManagerProvider) {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    mapper.registerModule(new JodaModule());

    JAXRSClientFactoryBean bean = new JAXRSClientFactoryBean();
    bean.setAddress(url);
    bean.setServiceClass(iface);
    bean.setProviders(ImmutableList.of(new JacksonJsonProvider(mapper)));
    // The client interfaces are package-private, so the proxy must live in their class loader.
    bean.setClassLoader(iface.getClassLoader());
    if (verbose) {
      bean.getFeatures().add(new LoggingFeature());
    }
    T client = bean.create(iface);

    ClientConfiguration config = WebClient.getConfig(client);
    HTTPConduit conduit = config.getHttpConduit();
    if (isSslEnabled) {
      TLSClientParameters tls = new TLSClientParameters();
      if (trustManagerProvider != null) {
        tls.setTrustManagers(trustManagerProvider.getTrustManagers());
      }
      conduit.setTlsClientParameters(tls);
    }
    if (isSecure) {
      conduit.setAuthSupplier(new SpnegoAuthSupplier());
      config.getOutInterceptors().add(new KerberosInterceptor());
    }
    return client;
  }

  /**
   * Packs dir into dir.tar.gz beside it (entries under the directory's name), deletes dir and
   * returns the archive.
   */
  public static File compressAndDeleteDir(File dir) throws IOException {
    File tarball = new File(dir.getParentFile(), dir.getName() + ".tar.gz");
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
        new GzipCompressorOutputStream(new FileOutputStream(tarball)))) {
      tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
      tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
      addToTar(tar, dir, dir.getName());
    }
    FileUtils.deleteDirectory(dir);
    return tarball;
  }

  private static void addToTar(TarArchiveOutputStream tar, File file, String name)
      throws IOException {
    tar.putArchiveEntry(new TarArchiveEntry(file, name));
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        IOUtils.copy(in, tar);
      }
      tar.closeArchiveEntry();
      return;
    }
    tar.closeArchiveEntry();
    File[] children = file.listFiles();
    if (children == null) {
      throw new IOException("Cannot list " + file);
    }
    for (File child : children) {
      addToTar(tar, child, name + "/" + child.getName());
    }
  }

  public static boolean isUuidValid(String uuid) {
    return uuid != null && UUID_PATTERN.matcher(uuid).matches();
  }
}
