/*
 * JSON POST endpoint that takes a batch of audit events for the service named by cluster and
 * service in the path.
 */
package com.wellerix.cdx.extractor.api.v1;

import com.wellerix.navigator.ipc.AvroAuditEvent2;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Consumes(value = MediaType.APPLICATION_JSON)
@Produces(value = MediaType.APPLICATION_JSON)
public interface AuditsResource {

  /**
   * A request to /{clusterName}/{serviceName} under the audits mount fills both path parameters.
   * The unannotated collection parameter is read from the JSON request body.
   */
  @POST
  @Path("/{clusterName}/{serviceName}")
  @ApiOperation("Record an audit event.")
  void addAuditEvent(
      @ApiParam(required = true,
          value = "Cluster name of the service for which this audit event belongs.")
      @PathParam("clusterName") String clusterName,
      @ApiParam(required = true,
          value = "Service name for which this audit event belongs.")
      @PathParam("serviceName") String serviceName,
      @ApiParam("Audit event.") Collection<AvroAuditEvent2> entries);
}
