/*
 * Keeps a record of content hashes for each entity between extraction runs, so a run can tell
 * which databases, tables, views, partitions and columns are new or changed. Subclasses own the
 * entity map and its lookup, while this class compares hashes, counts unchanged entities in
 * upToDateCount and handles an id that switches between table and view. During a run, callers pass
 * each entity's fresh hash through updateDatabase, updateEntity or updateColumnSetEntity, then
 * read hasChanges or findAndClearDeleted.
 */
package com.wellerix.cdx.extractor.hive;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.hive.HTable;
import com.wellerix.cdx.extractor.model.hive.HView;
import com.wellerix.cdx.extractor.model.hive.NamedColumnSet;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public abstract class AbstractHiveExtractorState {

  public static class HiveEntity {
    public byte[] hash;

    public HiveEntityType type;

    /**
     * Not serialized, so on a loaded state it starts as null; a run sets it to true or false for
     * each entity it visits.
     */
    @JsonIgnore
    public Boolean updated;
  }

  public enum HiveEntityType {
    DATABASE,
    TABLE,
    VIEW,
    PARTITION,
    COLUMN,
  }

  /**
   * Counts the unchanged entities seen in the current run; it is not serialized, so it restarts at
   * zero for each loaded state.
   */
  @JsonIgnore
  protected int upToDateCount;

  public abstract Map<String, ? extends HiveEntity> getEntities();

  public abstract boolean hasChanges();

  public abstract void markEntityForDeletion(HiveEntityType type, String entityId);

  public abstract Map<String, ? extends HiveEntity> findAndClearDeleted();

  protected abstract HiveEntity findOrCreateEntity(HiveEntityType type, String entityId,
      String parentEntityId);

  public abstract boolean updateEntity(HiveEntityType type, String entityId, String parentEntityId,
      HashCode hash);

  public boolean updateDatabase(String uri, HashCode hc) {
    return updateEntity(HiveEntityType.DATABASE, uri, null, hc);
  }

  /**
   * Returns true and stores the new hash when the bytes differ, including when no hash was stored
   * yet; otherwise it marks the entity unchanged and counts it.
   */
  protected boolean checkEntityHash(HashCode hc, HiveEntity e) {
    if (Arrays.equals(hc.asBytes(), e.hash)) {
      e.updated = false;
      upToDateCount++;
      return false;
    } else {
      e.hash = hc.asBytes();
      e.updated = true;
      return true;
    }
  }

  public NamedColumnSet updateColumnSetEntity(HiveEntityType entityType,
      NamedColumnSet newEntity, HashCode hc) {
    return updateColumnSetEntity(entityType, newEntity, null, hc);
  }

  public NamedColumnSet updateColumnSetEntity(HiveEntityType entityType,
      NamedColumnSet newEntity, String parentEntityId, HashCode hc) {
    HiveEntity e = findOrCreateEntity(entityType, newEntity.getCdxId(), parentEntityId);
    // When the stored type matches, this is a plain hash check that returns the new entity only if
    // it changed.
    if (entityType.equals(e.type)) {
      return (checkEntityHash(hc, e)) ? newEntity : null;
    } else {
      // When the type switched between runs, this builds an entity of the previously stored kind
      // with blank fields, records the new type, and always counts as changed.
      NamedColumnSet ret = null;
      if (newEntity.getEntityType().equals(EntityType.TABLE)) {
        Preconditions.checkState(e.type.equals(HiveEntityType.VIEW));
        ret = new HView(newEntity.getCdxId(), newEntity.getSourceId());
        ((HView) ret).setQueryText("");
        e.type = HiveEntityType.TABLE;
      } else if (newEntity.getEntityType().equals(EntityType.VIEW)) {
        Preconditions.checkState(e.type.equals(HiveEntityType.TABLE));
        ret = new HTable(newEntity.getCdxId(), newEntity.getSourceId());
        HTable table = (HTable) ret;
        table.setFileSystemPath("");
        table.setInputFormat("");
        table.setOutputFormat("");
        table.setCompressed(false);
        table.setPartColNames(Collections.<String>emptyList());
        table.setSortByColNames(Collections.<String>emptyList());
        table.setSerdeName("");
        table.setSerdeLibName("");
        table.setOwner("");
        e.type = HiveEntityType.VIEW;
      }
      e.hash = hc.asBytes();
      e.updated = true;
      // Fails when the new entity is neither a table nor a view, since neither branch sets ret.
      Preconditions.checkState(ret != null);
      return ret;
    }
  }

  @VisibleForTesting
  void resetAll(Boolean value) {
    Map<String, ? extends HiveEntity> entities = getEntities();
    for (HiveEntity e : entities.values()) {
      e.updated = value;
    }
    // A value of false marks every entity unchanged, so the count equals the map size; true or
    // null leaves none counted.
    upToDateCount = (value != null && !value) ? entities.size() : 0;
  }

}
