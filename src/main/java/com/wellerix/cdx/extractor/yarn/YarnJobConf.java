/*
 * Holder for a job's configuration response: its path and its property list, read from the JSON
 * field "property".
 */
package com.wellerix.cdx.extractor.yarn;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class YarnJobConf {

    public String path;
    @JsonProperty("property")
    public List<YarnConfProperty> properties;

    private void setConf(YarnJobConf conf) {
        if (conf != null) {
            this.path = conf.path;
            this.properties = conf.properties;
        } else {
            this.path = null;
            this.properties = null;
        }
    }
}
