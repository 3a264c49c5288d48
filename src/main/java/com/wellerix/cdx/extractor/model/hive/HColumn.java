/*
 * Metadata record for one column of a metastore table, reported as a FIELD entity of the HMS
 * service, carrying its data type and the names of its table and database.
 */
package com.wellerix.cdx.extractor.model.hive;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.SchemaName;

@SchemaName("HColumn")
public class HColumn extends HMetastoreEntity {
    private String dataType;
    private String tableName;
    private String databaseName;

    public HColumn() {
    }

    /**
     * Sets the identity and source id through the inherited setters; dataType stays null until
     * setDataType is called.
     */
    public HColumn(String identity, String resourceId, String databaseName, String tableName) {
        setCdxId(identity);
        setSourceId(resourceId);
        setDatabaseName(databaseName);
        setTableName(tableName);
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.FIELD;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
