/*
 * Spring bean behind the root resource: it returns the injected v1 sub-resource and a fixed
 * version string.
 */
package com.wellerix.cdx.extractor.api.model;

import com.wellerix.cdx.extractor.api.RootResource;
import com.wellerix.cdx.extractor.api.v1.RootResourceV1;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("rootResource")
public class RootResourceImpl implements RootResource {

  /**
   * Returned by GET /version; it matches the "/v1" path segment that routes to the v1 resources.
   */
  public static final String CURRENT_VERSION = "v1";

  /**
   * The qualifier selects the bean registered as "rootResourceV1".
   */
  @Autowired
  @Qualifier("rootResourceV1")
  private RootResourceV1 rootResourceV1;

  @Override
  public RootResourceV1 getRootResourceV1() {
    return rootResourceV1;
  }

  @Override
  public String getCurrentVersion() {
    return CURRENT_VERSION;
  }
}
