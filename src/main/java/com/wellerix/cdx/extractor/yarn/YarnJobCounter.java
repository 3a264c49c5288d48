/*
 * Plain holder for one named job counter with its reduce, map and total values.
 */
package com.wellerix.cdx.extractor.yarn;

class YarnJobCounter {

    public String name;
    public long reduceCounterValue;
    public long mapCounterValue;
    public long totalCounterValue;

}
