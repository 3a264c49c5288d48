/*
 * Jackson binding that maps the "app" JSON array to a list of YarnApp.
 */
package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.extractor.model.YarnApp;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class YarnAppList {
  @JsonProperty("app")
  public List<YarnApp> appList;

  /**
   * Copies the other object's list reference, not its elements; a null argument sets appList to
   * null.
   */
  protected void setApps(YarnAppList jobs) {
    appList = (jobs != null) ? jobs.appList : null;
  }
}
