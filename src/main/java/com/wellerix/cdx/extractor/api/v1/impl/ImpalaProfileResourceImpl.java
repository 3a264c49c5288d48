/*
 * Takes Impala profile strings posted over REST, drops null entries, and passes the rest to the
 * push extractor registered for the cluster, the service and the "Profiles" kind. It does nothing
 * when the sigma extraction option is off or no non-null profile remains. A missing extractor
 * becomes a 400 through the exception mapper, and a failed extraction becomes a 500.
 */
package com.wellerix.cdx.extractor.api.v1.impl;

import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.api.v1.ImpalaProfileResource;
import com.wellerix.cdx.extractor.pushextractor.PushExtractor;
import com.wellerix.cdx.extractor.pushextractor.PushExtractorManager;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("impalaProfileResource")
public class ImpalaProfileResourceImpl implements ImpalaProfileResource {
  private static final Logger LOG =
      LoggerFactory.getLogger(ImpalaProfileResourceImpl.class);

  private final CdhExtractorOptions options;
  private PushExtractorManager pushExtractorManager;

  @Autowired
  public ImpalaProfileResourceImpl(PushExtractorManager pushExtractorManager,
      CdhExtractorOptions options) {
    this.pushExtractorManager = pushExtractorManager;
    this.options = options;
  }

  @Override
  public void addProfileEvent(String clusterName, String serviceName,
      Collection<String> entries) {
    // With the option off the call returns normally, so the profiles are dropped and the client
    // sees success.
    if (!options.shouldExtractSigmaData()) {
      return;
    }
    List<String> impalaProfiles = Lists.newArrayList();
    // Null elements in the posted array are skipped; for example, the list ["a", null, "b"]
    // becomes ["a", "b"].
    for (String event : entries) {
      if (event != null) {
        impalaProfiles.add(event);
      }
    }

    // A batch that is all null or empty returns before the lookup, so it succeeds even if no
    // extractor exists.
    if (impalaProfiles.isEmpty()) {
      return;
    }

    PushExtractor<String> pushExtractor =
        pushExtractorManager.getExtractor(
            clusterName, serviceName, "Profiles");
    // The thrown IllegalArgumentException is mapped to 400 by ApiExceptionMapper.
    if (pushExtractor == null) {
      String message = String.format("No push extractor for cluster %s and service %s",
          clusterName, serviceName);
      LOG.warn(message);
      throw new IllegalArgumentException(message);
    }
    boolean success = pushExtractor.extract(impalaProfiles);
    // sendErrorQuietly always throws, so this call ends the request with a 500 whose body is the
    // plain message.
    if (!success) {
      ApiUtils.sendErrorQuietly(Response.Status.INTERNAL_SERVER_ERROR,
          "Failed to extract audits.");
    }
  }
}
