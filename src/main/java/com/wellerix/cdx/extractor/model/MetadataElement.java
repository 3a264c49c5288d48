package com.wellerix.cdx.extractor.model;

import org.joda.time.Instant;

/**
 * An entity that a service holds: it carries the id of that service (sourceId), a name, a
 * description and the time it was extracted.
 */
public abstract class MetadataElement extends Entity {
  private String sourceId;
  private String name;
  private String description;
  private Instant extractionTime;

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Instant getExtractionTime() {
    return extractionTime;
  }

  public void setExtractionTime(Instant extractionTime) {
    this.extractionTime = extractionTime;
  }

  public abstract EntityType getEntityType();

  /**
   * Null unless a subclass names the service type its elements belong to.
   */
  public ServiceType getServiceType() {
    return null;
  }
}
