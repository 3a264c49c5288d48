package com.wellerix.cdx.extractor.spark;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One application as the Spark History Server lists it. The attempts come newest first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SparkApplication {
  public String id;
  public List<Attempt> attempts;

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Attempt {
    /**
     * E.g. "2024-01-01T10:00:00.000GMT".
     */
    public String endTime;
  }
}
