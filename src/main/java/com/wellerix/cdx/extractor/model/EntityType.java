/*
 * Kinds of exported metadata entity, returned by MetadataElement.getEntityType.
 */
package com.wellerix.cdx.extractor.model;

public enum EntityType {
  SOURCE,
  DATABASE,
  TABLE,
  VIEW,
  FIELD,
  PARTITION,
  OPERATION_EXECUTION
}
