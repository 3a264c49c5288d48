/*
 * Derives stable ids for MapReduce jobs, job executions and non-MapReduce applications, always
 * combining the service's CDX id with the given fields.
 */
package com.wellerix.cdx.extractor.util;

import com.wellerix.cdx.client.util.MD5IdGenerator;
import com.wellerix.cdx.extractor.model.Service;

public class MRIdGenerator extends MD5IdGenerator {

  public String generateJobIdentity(Service service, String name, String mapper, String reducer) {
    return generateIdentity(new String[] { service.getCdxId(), name, mapper, reducer });
  }

  public String generateJobExecIdentity(Service service, String jobId) {
    return generateIdentity(new String[] { service.getCdxId(), jobId });
  }

  public String generateNonMRJobIdentity(Service service, String appName, String appType) {
    // The type comes before the name here, the reverse of the parameter order, and changing this
    // order would change every generated id.
    return generateIdentity(new String[] { service.getCdxId(), appType, appName });
  }
}
