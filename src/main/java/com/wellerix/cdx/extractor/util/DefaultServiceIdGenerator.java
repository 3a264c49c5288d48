package com.wellerix.cdx.extractor.util;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.client.util.MD5IdGenerator;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.model.ServiceType;

import org.springframework.stereotype.Component;

/**
 * Service ids from the cluster id and the service name. HMS services have their own generator.
 */
@Component
public class DefaultServiceIdGenerator implements ServiceIdGenerator {

  @Override
  public String generateIdentity(String clusterId, ApiService service, ApiCluster cluster,
      CmApiClient client) {
    return MD5IdGenerator.generateIdentity(clusterId, service.getName());
  }

  @Override
  public boolean isSupportedService(String serviceType) {
    return !ServiceType.HMS.name().equals(serviceType);
  }
}
