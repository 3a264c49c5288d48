/*
 * Top of the REST tree: "/v1" hands off to the versioned sub-resources, and "/version" reports the
 * current API version.
 */
package com.wellerix.cdx.extractor.api;

import com.wellerix.cdx.extractor.api.v1.RootResourceV1;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/")
public interface RootResource {
  /**
   * This method has no HTTP method annotation, so it is a sub-resource locator: matching continues
   * on the returned object.
   */
  @Path("/v1")
  RootResourceV1 getRootResourceV1();

  @GET
  @Path("/version")
  @Consumes
  @Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
  String getCurrentVersion();
}
