package com.wellerix.cdx.extractor.pushextractor;

import java.util.Collection;

/**
 * This Interface is used to push an object to telemetry Publish. This class is only
 * responsible to push object to telemetry publisher. Line delimiting or IO
 * operations is not supported
 */
public interface PushExtractor<T> {

  /**
   * Returns true once every object is sent. The implementations here throw on failure instead of
   * returning false.
   */
  boolean extract(Collection<T> object);

  boolean isReadyForShutdown(long lastActivityTime);
}
