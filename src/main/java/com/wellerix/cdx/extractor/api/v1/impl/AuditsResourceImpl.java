/*
 * Takes audit events posted over REST and keeps only their Hive parts. It passes them to the push
 * extractor registered for the cluster, the service and the "Audits" kind. It does nothing when
 * the sigma extraction option is off or no event has a Hive part. A missing extractor becomes a
 * 400 through the exception mapper, and a failed extraction becomes a 500.
 */
package com.wellerix.cdx.extractor.api.v1.impl;

import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.api.v1.AuditsResource;
import com.wellerix.cdx.extractor.pushextractor.PushExtractor;
import com.wellerix.cdx.extractor.pushextractor.PushExtractorManager;
import com.wellerix.navigator.ipc.AvroAuditEvent2;
import com.wellerix.navigator.ipc.AvroHiveAuditEvent;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("auditsResource")
public class AuditsResourceImpl implements AuditsResource {
  private static final Logger LOG =
      LoggerFactory.getLogger(AuditsResourceImpl.class);

  private final CdhExtractorOptions options;
  private PushExtractorManager pushExtractorManager;

  @Autowired
  public AuditsResourceImpl(PushExtractorManager pushExtractorManager,
      CdhExtractorOptions options) {
    this.pushExtractorManager = pushExtractorManager;
    this.options = options;
  }

  @Override
  public void addAuditEvent(String clusterName, String serviceName,
      Collection<AvroAuditEvent2> entries) {
    // With the option off the call returns normally, so the events are dropped and the client sees
    // success.
    if (!options.shouldExtractSigmaData()) {
      return;
    }
    List<AvroHiveAuditEvent> hiveAudits = Lists.newArrayList();
    // Only the Hive payload is forwarded; for example, three events of which two have Hive data
    // give a two-element list.
    for (AvroAuditEvent2 event : entries) {
      if (event.getHive() != null) {
        hiveAudits.add(event.getHive());
      }
    }

    // Returning here skips the extractor lookup, so a batch with no Hive events succeeds even if
    // no extractor is registered.
    if (hiveAudits.isEmpty()) {
      return;
    }

    PushExtractor<AvroHiveAuditEvent> pushExtractor =
        pushExtractorManager.getExtractor(
            clusterName, serviceName, "Audits");
    // The thrown IllegalArgumentException is mapped to 400 by ApiExceptionMapper.
    if (pushExtractor == null) {
      String message = String.format("No push extractor for cluster %s and service %s",
          clusterName, serviceName);
      LOG.warn(message);
      throw new IllegalArgumentException(message);
    }
    boolean success = pushExtractor.extract(hiveAudits);
    // sendErrorQuietly always throws a WebApplicationException carrying a 500 response, which the
    // mapper returns unchanged.
    if (!success) {
      ApiUtils.sendErrorQuietly(Response.Status.INTERNAL_SERVER_ERROR,
          "Failed to extract audits.");
    }
  }
}
