/*
 * Spring bean for the v1 sub-resource locators; each getter returns a resource bean injected by
 * qualifier. The qualifier names must match the @Component names on the implementations:
 * operationLineageResource, auditsResource, impalaProfileResource and shutdownResource.
 */
package com.wellerix.cdx.extractor.api.v1.impl;

import com.wellerix.cdx.extractor.api.v1.AuditsResource;
import com.wellerix.cdx.extractor.api.v1.ImpalaProfileResource;
import com.wellerix.cdx.extractor.api.v1.OperationLineageResource;
import com.wellerix.cdx.extractor.api.v1.RootResourceV1;
import com.wellerix.cdx.extractor.api.v1.ShutdownResource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("rootResourceV1")
public class RootResourceV1Impl implements RootResourceV1 {

  /**
   * Field injection happens after construction, so the getters are only useful once Spring has
   * wired this bean.
   */
  @Autowired
  @Qualifier("operationLineageResource")
  protected OperationLineageResource operationLineageResource;

  @Autowired
  @Qualifier("auditsResource")
  protected AuditsResource auditsResource;

  @Autowired
  @Qualifier("impalaProfileResource")
  protected ImpalaProfileResource impalaProfile;

  @Autowired
  @Qualifier("shutdownResource")
  protected ShutdownResource shutdownResource;


  @Override
  public OperationLineageResource getOperationsResource() {
    return operationLineageResource;
  }

  @Override
  public AuditsResource getAuditsResource() {
    return auditsResource;
  }

  @Override
  public ImpalaProfileResource getImpalaProfile() {
    return impalaProfile;
  }

  @Override
  public ShutdownResource getShutdownResource() {
    return shutdownResource;
  }
}
