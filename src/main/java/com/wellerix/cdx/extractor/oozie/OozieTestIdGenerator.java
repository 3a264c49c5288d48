package com.wellerix.cdx.extractor.oozie;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.Service;

/**
 * Test ID generator whose workflow instance IDs don't depend on the service.
 * Only the first 8 and the last 12 characters of the Oozie job ID are used.
 */
public class OozieTestIdGenerator extends OozieIdGenerator {
  @Override public String generateWorkflowInstIdentity(Service service,
                                                       String jobId) {
    // Uses a fixed entity-type prefix instead of the service's CDX ID, so the ID is the same
    // across services.
    return generateIdentity(EntityType.OPERATION_EXECUTION.toString(), formStaticJobId(jobId));
  }

  private String formStaticJobId(String jobId) {
    // Job IDs shorter than 12 characters throw StringIndexOutOfBoundsException. IDs of 12 to 19
    // characters make the two pieces overlap.
    return jobId.substring(0, 8) + jobId.substring(jobId.length() - 12);
  }
}
