package com.wellerix.cdx.extractor.api.v1.impl;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class ApiUtils {
  // Ends the request with the given status and message; any failure while
  // building the response is rethrown as a RuntimeException.
  public static void sendErrorQuietly(Response.Status status, String message) {
    try {
      Response response = Response.status(status).entity(message).build();
      // Thrown inside the try so the next catch passes it through unchanged, and
      // ApiExceptionMapper returns it unchanged.
      throw new WebApplicationException(response);
    } catch (WebApplicationException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
