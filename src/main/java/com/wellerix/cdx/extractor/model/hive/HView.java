/*
 * Metadata for a metastore view: a column set that also holds the query text defining the view.
 */
package com.wellerix.cdx.extractor.model.hive;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.SchemaName;

@SchemaName("HView")
public class HView extends NamedColumnSet {
    /**
     * Overrides the stored type in NamedColumnSet, so a view reports VIEW even though its
     * constructors never set that field.
     */
    @Override
    public EntityType getEntityType() {
        return EntityType.VIEW;
    }

    private String queryText;

    public HView() {

    }

    public HView(String identity, String serviceId) {
        this();
        setCdxId(identity);
        setSourceId(serviceId);
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }
}
