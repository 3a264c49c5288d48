/*
 * Jackson binding for one name/value configuration entry; a "source" field in the JSON is ignored.
 */
package com.wellerix.cdx.extractor.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties("source")
class YarnConfProperty {
  public String name;
  public String value;
}
