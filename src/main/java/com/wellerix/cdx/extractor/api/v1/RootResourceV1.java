/*
 * Sub-resource locators that mount the operations, audits, Impala profile and shutdown resources
 * under "/v1".
 */
package com.wellerix.cdx.extractor.api.v1;

import javax.ws.rs.Path;

public interface RootResourceV1 {

  @Path("/operations")
  OperationLineageResource getOperationsResource();

  @Path("/audits")
  AuditsResource getAuditsResource();

  @Path("/impalaProfiles")
  ImpalaProfileResource getImpalaProfile();

  @Path("/shutdown")
  ShutdownResource getShutdownResource();
}
