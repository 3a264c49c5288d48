/*
 * Stores entity hashes in a single map keyed by entity id, which is serialized with the state.
 * Entities whose updated flag is still null after a run were not visited and are treated as
 * deleted.
 */
package com.wellerix.cdx.extractor.hive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class HiveExtractorState extends AbstractHiveExtractorState {

  @JsonProperty
  @VisibleForTesting
  public Map<String, HiveEntity> entities;

  @Override
  public Map<String, HiveEntity> getEntities() {
    // Created lazily because a freshly constructed or deserialized state may have no map.
    if (entities == null) {
      entities = Maps.newHashMap();
    }
    return entities;
  }

  @Override
  public boolean hasChanges() {
    // A new, changed or unvisited entity makes the map larger than the unchanged count; for
    // example, 10 entries with 9 confirmed unchanged means there are changes.
    return (entities != null && upToDateCount != entities.size());
  }

  @Override
  public void markEntityForDeletion(HiveEntityType type, String entityId) {
    // No-op; deleted entities are found through findAndClearDeleted
  }

  @Override
  public Map<String, AbstractHiveExtractorState.HiveEntity> findAndClearDeleted() {
    if (entities == null || entities.isEmpty()) {
      return Collections.emptyMap();
    }
    Map<String, HiveEntity> deleted = Maps.newHashMap();
    for (Iterator<Map.Entry<String, HiveEntity>> it = entities.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, HiveEntity> e = it.next();
      // A null here means no update call touched the entity during this run.
      if (e.getValue().updated == null) {
        it.remove();
        deleted.put(e.getKey(), e.getValue());
      }
    }
    return deleted;
  }

  @Override
  protected HiveEntity findOrCreateEntity(HiveEntityType type, String entityId, String databaseId) {
    Map<String, HiveEntity> entities = getEntities();

    HiveEntity e = entities.get(entityId);
    if (e == null) {
      e = new HiveEntity();
      e.type = type;
      this.entities.put(entityId, e);
    }

    // Table and view ids may change kind between runs, which updateColumnSetEntity handles; any
    // other type must match the stored one.
    Preconditions.checkState(type.equals(HiveEntityType.TABLE) ||
        type.equals(HiveEntityType.VIEW) || type.equals(e.type),
        "Inconsistent entity type. Found type " + e.type + " expected type " + type);
    return e;
  }

  @Override
  public boolean updateEntity(HiveEntityType type, String entityId, String parentEntityId,
      HashCode hc) {
    HiveEntity e = findOrCreateEntity(type, entityId, parentEntityId);
    return checkEntityHash(hc, e);
  }
}
