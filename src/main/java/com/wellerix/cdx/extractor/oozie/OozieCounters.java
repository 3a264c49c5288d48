/*
 * Keeps, per service name, the last run's start time, duration, workflow count and workflow
 * instance count, and exposes them to JMX through the four getters. Only updateCounters writes the
 * maps, copying the reporter's current values, so each entry reflects the most recent finished run
 * of that service.
 */
package com.wellerix.cdx.extractor.oozie;

import com.google.common.collect.Maps;

import java.util.Map;

public class OozieCounters implements OozieExtractorMXBean {
    private final Map<String, Long> serviceNameToLastRun;
    private final Map<String, Long> serviceNameToDurationInMilliSeconds;
    private final Map<String, Integer> serviceNameToNumWorkflows;
    private final Map<String, Integer> serviceNameToWorkflowInstances;

    public OozieCounters() {
        serviceNameToLastRun = Maps.newConcurrentMap();
        serviceNameToDurationInMilliSeconds = Maps.newConcurrentMap();
        serviceNameToNumWorkflows = Maps.newConcurrentMap();
        serviceNameToWorkflowInstances = Maps.newConcurrentMap();
    }

    @Override
    public Map<String, Long> getDurationInMilliSeconds() {
        return serviceNameToDurationInMilliSeconds;
    }

    @Override
    public Map<String, Long> getLastRun() {
        return serviceNameToLastRun;
    }

    @Override
    public Map<String, Integer> getNumWorkflows() {
        return serviceNameToNumWorkflows;
    }

    @Override
    public Map<String, Integer> getWorkflowInstances() {
        return serviceNameToWorkflowInstances;
    }

    /**
     * Synchronized so the four puts for one service are not interleaved with another update.
     * Readers of the concurrent maps take no lock and may briefly see old and new values mixed.
     * Failed runs overwrite the entries too.
     */
    public synchronized void updateCounters(String serviceName, OozieExtractorReporter reporter) {
        serviceNameToLastRun.put(serviceName, reporter.getStartTime());
        serviceNameToDurationInMilliSeconds.put(serviceName, reporter.getDuration());
        serviceNameToNumWorkflows.put(serviceName, reporter.getNumWorkflows());
        serviceNameToWorkflowInstances.put(serviceName, reporter.getWorkflowInstances());
    }
}
