/*
 * JSON POST endpoints that take lineage graphs for a cluster and service. One path takes generic
 * lineage graphs, and a path under "spark" takes Spark lineage graphs.
 */
package com.wellerix.cdx.extractor.api.v1;

import com.wellerix.cdx.extractor.model.LineageGraphShim;
import com.wellerix.cdx.extractor.model.SparkLineageGraphShim;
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
public interface OperationLineageResource {

  /**
   * Template variables match a single path segment each, so this matches exactly two segments. A
   * two-segment path whose first segment is "spark" still lands here, with clusterName "spark".
   */
  @POST
  @Path("/{clusterName}/{serviceName}")
  @ApiOperation("Record a new query or job based on data in the provided lineage graph.")
  void addLineageGraph(
      @ApiParam(required = true,
          value = "Cluster name of the service for which this metadata belongs.")
      @PathParam("clusterName") String clusterName,
      @ApiParam(required = true,
          value = "Service name for which this metadata belongs.")
      @PathParam("serviceName") String serviceName,
      @ApiParam("Lineage Graph metadata.")
      Collection<LineageGraphShim> entries);

  /**
   * The literal "spark" segment plus two variables makes three segments, so these requests never
   * match the two-segment generic path.
   */
  @POST
  @Path("/spark/{clusterName}/{serviceName}")
  @ApiOperation("Create a new entity and relations based on data in the provided " +
      "lineage graph.")
  void addSparkLineageGraph(
      @ApiParam(required = true,
          value = "Cluster name of the service for which this metadata belongs.")
      @PathParam("clusterName") String clusterName,
      @ApiParam(required = true,
          value = "Service name for which this metadata belongs.")
      @PathParam("serviceName") String serviceName,
      @ApiParam("Lineage Graph metadata.")
      Collection<SparkLineageGraphShim> entries);
}
