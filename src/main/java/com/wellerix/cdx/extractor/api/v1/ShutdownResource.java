/*
 * GET endpoint that reports whether the service may shut down, given a last-activity time taken
 * from the path.
 */
package com.wellerix.cdx.extractor.api.v1;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

public interface ShutdownResource {
  @GET
  @Path("/{lastActivityTime}")
  boolean isReadyForShutdown(@PathParam("lastActivityTime") long lastActivityTime);
}
