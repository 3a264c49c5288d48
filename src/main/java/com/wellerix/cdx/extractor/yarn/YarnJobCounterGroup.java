/*
 * Holder for one counter group, mapping JSON "counterGroupName" to name and "counter" to its list
 * of counters.
 */
package com.wellerix.cdx.extractor.yarn;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class YarnJobCounterGroup {

    @JsonProperty("counterGroupName")
    public String name;

    @JsonProperty("counter")
    public List<YarnJobCounter> counters;

}
