/*
 * JMX view of OozieCounters: four maps keyed by service name, registered under NAME by
 * OozieExtractorFactory.
 */
package com.wellerix.cdx.extractor.oozie;

import java.util.Map;

public interface OozieExtractorMXBean {
    String NAME = "com.wellerix.extractor:type=OozieExtractorMXBean";

    Map<String, Long> getDurationInMilliSeconds();

    Map<String, Long> getLastRun();

    Map<String, Integer> getNumWorkflows();

    Map<String, Integer> getWorkflowInstances();

}
