/*
 * Execution engines a lineage graph can report running on.
 */
package com.wellerix.cdx.extractor.model.graph;

public enum EngineType {
  MR,
  SPARK
}
