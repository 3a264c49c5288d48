package com.wellerix.cdx.extractor.spark;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * JAX-RS client view of the Spark History Server REST API. Dates are sent as
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'GMT'".
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
interface SparkHistoryClient {

  /**
   * Applications with the given status that ended at or after minEndDate (Spark 2.2 and later).
   */
  @GET
  @Path("/api/v1/applications")
  List<SparkApplication> getApplicationsByEndTime(@QueryParam("status") String status,
      @QueryParam("minEndDate") String minEndDate);

  /**
   * Applications with the given status that started at or after minDate.
   */
  @GET
  @Path("/api/v1/applications")
  List<SparkApplication> getApplications(@QueryParam("status") String status,
      @QueryParam("minDate") String minDate);

  @GET
  @Path("/api/v1/version")
  SparkVersion getSparkVersion();

  /**
   * The history server's answer to /version, e.g. {"spark":"2.4.0"}.
   */
  class SparkVersion {
    public String spark;
  }
}
