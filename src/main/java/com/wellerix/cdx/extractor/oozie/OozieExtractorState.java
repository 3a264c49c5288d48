/*
 * Holds, on top of AbstractExtractorState, a right-bound workflow ID, a set of unfinished workflow
 * IDs and a map of integer error counts keyed by string. Fields stay null until set, and the
 * setters keep the given collections by reference rather than copying them.
 */
package com.wellerix.cdx.extractor.oozie;

import com.wellerix.cdx.extractor.AbstractExtractorState;

import java.util.Map;
import java.util.Set;

public class OozieExtractorState extends AbstractExtractorState {
    private String rightBoundWorkflowId;
    private Set<String> unfinishedWorkflowIds;
    private Map<String, Integer> errors;

    public String getRightBoundWorkflowId() {
        return rightBoundWorkflowId;
    }

    public void setRightBoundWorkflowId(String rightBoundWorkflowId) {
        this.rightBoundWorkflowId = rightBoundWorkflowId;
    }

    public Set<String> getUnfinishedWorkflowIds() {
        return unfinishedWorkflowIds;
    }

    public void setUnfinishedWorkflowIds(Set<String> unfinishedWorkflowIds) {
        this.unfinishedWorkflowIds = unfinishedWorkflowIds;
    }

    public Map<String, Integer> getErrors() {
        return errors;
    }

    public void setErrors(Map<String, Integer> errors) {
        this.errors = errors;
    }
}
