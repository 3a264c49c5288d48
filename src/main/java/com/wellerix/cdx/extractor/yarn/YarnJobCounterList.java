/*
 * Holder for a job's counters: the job id and its groups, read from the JSON field "counterGroup",
 * where each group nests its own list of YarnJobCounter entries.
 */
package com.wellerix.cdx.extractor.yarn;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class YarnJobCounterList {

    public String id;

    @JsonProperty("counterGroup")
    public List<YarnJobCounterGroup> groups;

    private void setJobCounters(YarnJobCounterList counters) {
        if (counters != null) {
            this.id = counters.id;
            this.groups = counters.groups;
        } else {
            this.id = null;
            this.groups = null;
        }
    }
}
