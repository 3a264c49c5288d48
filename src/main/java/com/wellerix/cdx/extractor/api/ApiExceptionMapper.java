/*
 * Turns any exception thrown while serving an API call into an HTTP response, which JAX-RS finds
 * through the provider annotation. Web application exceptions keep their own response, except
 * internal server errors, which get a JSON error body. Other exceptions are sorted by type into
 * 400, 404 or 403, and anything unmatched becomes 500. Expected cases are logged at debug level
 * and unmatched ones at warn level.
 */
package com.wellerix.cdx.extractor.api;

import com.wellerix.api.ApiErrorMessage;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.NoSuchElementException;

import javax.validation.ConstraintViolationException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class ApiExceptionMapper implements ExceptionMapper<Throwable> {

  private static final Logger LOG = LoggerFactory.getLogger(ApiExceptionMapper.class);

  @Override
  public Response toResponse(Throwable t) {
    Status status = null;

    // Internal server errors are checked first so they get a JSON body while keeping their status
    // code; any other WebApplicationException, such as the one ApiUtils throws, is sent back as
    // already built.
    if (t instanceof WebApplicationException) {
      if (t instanceof InternalServerErrorException) {
        LOG.error("Internal Error", t);
        ApiErrorMessage error = new ApiErrorMessage(t);
        return Response.status(
            ((InternalServerErrorException)t).getResponse().getStatus())
            .entity(error)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .build();
      }
      return ((WebApplicationException)t).getResponse();
    }

    // Subtypes match too, so a NumberFormatException (an IllegalArgumentException) also yields
    // 400. The resource implementations throw IllegalArgumentException when no push extractor
    // exists, so that case answers 400.
    if (t instanceof IllegalArgumentException
        || t instanceof IllegalStateException
        || t instanceof JsonProcessingException
        || t instanceof ConstraintViolationException) {
      status = Status.BAD_REQUEST;
    } else if (t instanceof NoSuchElementException) {
      status = Status.NOT_FOUND;
    } else if (t instanceof SecurityException) {
      status = Status.FORBIDDEN;
    }

    // Only exceptions of no listed type reach this branch; they are logged at warn level, while
    // the expected client-side cases are logged only at debug level.
    if (status == null) {
      status = Status.INTERNAL_SERVER_ERROR;
      LOG.warn("Unexpected exception.", t);
    } else {
      LOG.debug("Exception caught in API invocation.", t);
    }

    ApiErrorMessage error = new ApiErrorMessage(t);

    return Response.status(status)
        .entity(error)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .build();
  }
}
