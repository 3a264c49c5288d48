package com.wellerix.cdx.extractor.model;

/**
 * Same names as Oozie's WorkflowJob.Status, which is mapped here by name.
 */
public enum OozieJobStatus {
  PREP,
  RUNNING,
  SUCCEEDED,
  KILLED,
  FAILED,
  SUSPENDED
}
