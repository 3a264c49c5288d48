/*
 * JAX-RS interface for two JSON GET calls on the MapReduce job history REST API: listing jobs,
 * optionally limited in count and by earliest finish time, and fetching one job's configuration by
 * its id.
 */
package com.wellerix.cdx.extractor.yarn;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
interface YarnHistoryClient {

  @GET @Path("/ws/v1/history/mapreduce/jobs")
  YarnJobList getJobs(@QueryParam("limit") Integer numLimit,
      @QueryParam("finishedTimeBegin") Long finishedTimeBegin);

  @GET @Path("/ws/v1/history/mapreduce/jobs/{jobid}/conf")
  YarnJobConf getJobConf(@PathParam( value = "jobid" ) String jobid);

}
