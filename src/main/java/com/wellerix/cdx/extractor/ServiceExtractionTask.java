package com.wellerix.cdx.extractor;

/**
 * This interface represents a task useful for extracting metadata from a CM
 * service.
 */
public interface ServiceExtractionTask {

  /**
   * Run the service extraction task.
   *
   * @return The state managed by this task.
   */
  AbstractExtractorState run();
}
