/*
 * Declares the ResourceManager REST calls as a JAX-RS interface with JSON in and out, each mapped
 * to a model type; the poller calls getApplications with its start time in milliseconds.
 */
package com.wellerix.cdx.extractor.yarn;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * REST client for the Yarn ResourceManager web services.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
interface YarnResourceManagerClient {
    /**
     * The poller treats a null result, or one with a null app list, as no applications and returns
     * without saving state.
     */
    @GET
    @Path("/ws/v1/cluster/apps")
    YarnAppList getApplications(@QueryParam("finishedTimeBegin") Long finishedTimeBegin);

    @GET
    @Path("/ws/v1/cluster/apps/{appid}/appattempts")
    YarnAppAttemptsList getAppAttempts(@PathParam("appid") String appid);

    @GET
    @Path("/ws/v1/cluster/apps/{appid}")
    YarnApplication getApplication(@PathParam("appid") String appid);

    @GET
    @Path("/ws/v1/cluster/info")
    YarnClusterInfo getClusterInfo();
}
