/*
 * JSON POST endpoint that takes a batch of Impala profile strings for a cluster and service named
 * in the path.
 */
package com.wellerix.cdx.extractor.api.v1;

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
public interface ImpalaProfileResource {

  /**
   * The two path segments fill cluster and service. The unannotated collection of strings is read
   * from the JSON request body.
   */
  @POST
  @Path("/{clusterName}/{serviceName}")
  @ApiOperation("Record an profile event.")
  void addProfileEvent(
      @ApiParam(required = true,
          value = "Cluster name of the service for which this profile event belongs.")
      @PathParam("clusterName") String clusterName,
      @ApiParam(required = true,
          value = "Service name for which this profile event belongs.")
      @PathParam("serviceName") String serviceName,
      @ApiParam("Profile event.") Collection<String> entries);
}
