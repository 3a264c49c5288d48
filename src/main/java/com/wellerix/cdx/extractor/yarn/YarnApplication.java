package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.extractor.model.YarnApp;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Maps the resource manager's single-application response, {"app": {...}}.
 */
class YarnApplication {
  @JsonProperty("app")
  public YarnApp application;
}
