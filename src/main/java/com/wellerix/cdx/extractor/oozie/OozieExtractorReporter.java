/*
 * Collects statistics for one extraction run. markStart stamps the start and resets the counts,
 * the increment methods raise the workflow and instance counts, and markEnd stamps the end and
 * computes the duration. A value of -1 marks a time not yet set.
 */
package com.wellerix.cdx.extractor.oozie;

public class OozieExtractorReporter {
    private long startTime;
    private long endTime;
    private long duration;
    private int numWorkflows;
    private int numWorkflowInstances;
    private boolean success;

    public OozieExtractorReporter() {
        this.startTime = -1;
        this.endTime = -1;
        this.duration = -1;
        this.numWorkflows = 0;
        this.numWorkflowInstances = 0;
    }

    public void markStart() {
        this.startTime = System.currentTimeMillis();
        this.duration = -1;
        this.numWorkflows = 0;
        this.numWorkflowInstances = 0;
    }

    /**
     * Duration is end minus the latest start, so markStart must come first. Example: start 1000
     * and end 4500 give 3500 ms.
     */
    public void markEnd(boolean success) {
        this.endTime = System.currentTimeMillis();
        this.duration = endTime - startTime;
        this.success = success;
    }

    public long getDuration() {
        return this.duration;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public int getNumWorkflows() {
        return this.numWorkflows;
    }

    public int getWorkflowInstances() {
        return this.numWorkflowInstances;
    }

    public void incrementWorkflow() {
        this.numWorkflows++;
    }

    public void incrementWorkflowInstance() {
        this.numWorkflowInstances++;
    }

    public boolean getSuccess() {
        return this.success;
    }
}
