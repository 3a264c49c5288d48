/*
 * Jackson binding for a JSON body shaped as appAttempts.appAttempt[], unwrapping the nested object
 * into a list of YarnApp.YarnAppAttempt entries.
 */
package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.extractor.model.YarnApp;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class YarnAppAttemptsList {

  @JsonProperty("appAttempts")
  public AppAttempt appAttempts;
  public static class AppAttempt{
    @JsonProperty("appAttempt")
    public List<YarnApp.YarnAppAttempt> appAttempt;
  }
}
