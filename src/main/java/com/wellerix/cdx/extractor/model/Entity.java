package com.wellerix.cdx.extractor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Root of every exported record. The schemaName field is taken from the class's @SchemaName and
 * is only written; reading it back selects the class.
 */
@JsonIgnoreProperties(value = "schemaName", allowGetters = true)
public abstract class Entity {
  private String cdxId;

  public String getCdxId() {
    return cdxId;
  }

  public void setCdxId(String cdxId) {
    this.cdxId = cdxId;
  }

  @JsonProperty("schemaName")
  public String getSchemaName() {
    SchemaName name = getClass().getAnnotation(SchemaName.class);
    return name == null ? null : name.value();
  }
}
