/*
 * Contract for producing extraction tasks while skipping those still running, for reporting
 * statistics and for deciding shutdown readiness.
 */
package com.wellerix.cdx.extractor;

import java.util.Collection;
import java.util.List;

//CHECKSTYLE:OFF
public interface ExtractionTaskFactory {
  List<Runnable> getTasks(Collection<Runnable> currentlyRunningTasks);
  ExtractionStats getExtractionStats();
  boolean isReadyForShutdown(long lastActivityTime);
}
//CHECKSTYLE:ON
