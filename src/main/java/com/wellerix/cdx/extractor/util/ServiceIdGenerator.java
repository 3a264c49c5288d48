/*
 * Implementations generate service identities for the service types they report as supported.
 */
package com.wellerix.cdx.extractor.util;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.cm.CmApiClient;

public interface ServiceIdGenerator {

  String generateIdentity(String clusterId, ApiService service, ApiCluster cluster,
      CmApiClient client);

  boolean isSupportedService(String svcType);
}
