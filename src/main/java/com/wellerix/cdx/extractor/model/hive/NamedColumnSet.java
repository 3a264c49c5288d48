/*
 * Shared state for metastore tables and views: timestamps, last modifier, owning database id and
 * name, free-form technical properties and the list of columns. The entity type is a field rather
 * than a constant, so one class can report different kinds. It is set through the three-argument
 * constructor or the package-private setEntityType; subclasses such as HView override the getter
 * instead. Every setter stores the given reference as is, so callers share the same map, list and
 * objects.
 */
package com.wellerix.cdx.extractor.model.hive;

import com.wellerix.cdx.extractor.model.EntityType;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * Base class to tables / views.
 */
public abstract class NamedColumnSet extends HMetastoreEntity {
    private Instant created;
    private Instant lastAccessed;
    private Instant lastModified;
    private String lastModifiedBy;
    /**
     * Null after the no-argument constructor until setEntityType is called, and getEntityType then
     * returns null.
     */
    private EntityType type;
    private String databaseId;
    private String databaseName;
    private Map<String, String> technicalProperties;
    private List<HColumn> columns;

    public NamedColumnSet() {
    }

    public NamedColumnSet(String identity, String serviceId, EntityType type) {
        setCdxId(identity);
        setSourceId(serviceId);
        this.type = type;
    }

    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    public Instant getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(Instant lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public Instant getLastModified() {
        return lastModified;
    }

    public void setLastModified(Instant lastModified) {
        this.lastModified = lastModified;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    void setEntityType(EntityType type) {
        this.type = type;
    }

    @Override
    public EntityType getEntityType() {
        return type;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(String databaseId) {
        this.databaseId = databaseId;
    }

    public void setTechnicalProperties(Map<String, String> technicalProperties) {
        this.technicalProperties = technicalProperties;
    }

    public Map<String, String> getTechnicalProperties() {
        return technicalProperties;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it show through
     * getColumns.
     */
    public void setColumns(List<HColumn> columns) {
        this.columns = columns;
    }

    public List<HColumn> getColumns() {
        return columns;
    }
}
