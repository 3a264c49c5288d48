package com.wellerix.cdx.extractor.oozie;

import com.wellerix.cdx.client.util.MD5IdGenerator;
import com.wellerix.cdx.extractor.model.Service;

/**
 * Generates workflow and workflow instance IDs by hashing the service's CDX ID with the given input.
 */
public class OozieIdGenerator extends MD5IdGenerator {

  public OozieIdGenerator() {
  }

  /**
   * Combines the service's CDX ID with the input, so the same workflow XML in another service gets
   * its own ID.
   */
  public String generateWorkflowIdentity(Service service, String workflowXml) {
    return generateIdentity(service.getCdxId(), workflowXml);
  }

  public String generateWorkflowInstIdentity(Service service, String jobId) {
    return generateIdentity(service.getCdxId(), jobId);
  }

}
