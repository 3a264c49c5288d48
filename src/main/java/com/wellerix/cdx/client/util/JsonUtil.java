/*
 * Creates Jackson ObjectMappers with the Joda module registered, so Joda-Time values can be
 * serialized; each call returns a new mapper.
 */
package com.wellerix.cdx.client.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

/**
 * JSON Utility class
 */
public class JsonUtil {
  public static final String JSON_VALUE_TYPE = "json.value.type";

  public static ObjectMapper newObjectMapper() {
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(new JodaModule());
    return mapper;
  }
}
