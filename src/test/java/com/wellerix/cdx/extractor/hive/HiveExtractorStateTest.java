/*
 * Exercises HiveExtractorState, which keeps a hash per database and per entity. An update returns
 * true when the name is new or its hash differs, and false when the same hash is seen again.
 * resetAll starts a new pass: anything not updated again afterwards is handed back by
 * findAndClearDeleted, and hasChanges stays true until those leftovers are cleared. One test also
 * checks the entity types of HTable and HView.
 */
package com.wellerix.cdx.extractor.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cdx.extractor.hive.AbstractHiveExtractorState.HiveEntity;
import com.wellerix.cdx.extractor.hive.AbstractHiveExtractorState.HiveEntityType;
import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.hive.HTable;
import com.wellerix.cdx.extractor.model.hive.HView;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.util.Map;

import org.junit.Test;

public class HiveExtractorStateTest {

  /**
   * Counter that gives each hash() call a distinct input.
   */
  private int currentHash;

  @Test
  public void testCleanState() {
    HiveExtractorState state = new HiveExtractorState();
    HashCode db1Hash = hash();

    assertTrue(state.updateDatabase("db1", db1Hash));
    assertTrue(state.updateDatabase("db2", hash()));
    // Same name with the same hash counts as no change.
    assertFalse(state.updateDatabase("db1", db1Hash));

    HashCode t1Hash = hash();
    assertTrue(state.updateEntity(HiveEntityType.TABLE, "db1:t1", "db1", t1Hash));
    assertTrue(state.updateEntity(HiveEntityType.TABLE, "db2:t1", "db2", hash()));
    assertFalse(state.updateEntity(HiveEntityType.TABLE, "db1:t1", "db1", t1Hash));

    // Updates in this pass changed something, so changes are reported.
    assertTrue(state.hasChanges());
  }

  @Test
  public void testUpToDate() {
    HiveExtractorState state = new HiveExtractorState();
    HashCode db1 = hash();
    HashCode db2 = hash();
    HashCode t1 = hash();
    HashCode t2 = hash();

    state.updateDatabase("db1", db1);
    state.updateDatabase("db2", db2);
    state.updateEntity(HiveEntityType.TABLE, "db1:t1", "db1", t1);
    state.updateEntity(HiveEntityType.TABLE, "db2:t2", "db2", t2);
    // A new run: the same hashes again leave nothing to report.
    state.resetAll(null);

    assertFalse(state.updateDatabase("db1", db1));
    assertFalse(state.updateDatabase("db2", db2));
    assertFalse(state.updateEntity(HiveEntityType.TABLE, "db1:t1", "db1", t1));
    assertFalse(state.updateEntity(HiveEntityType.TABLE, "db2:t2", "db2", t2));
    assertFalse(state.hasChanges());
  }

  @Test
  public void testUntouchedEntity() {
    HiveExtractorState state = new HiveExtractorState();
    HashCode db1 = hash();
    HashCode db2 = hash();

    state.updateDatabase("db1", db1);
    state.updateDatabase("db2", db2);
    state.resetAll(null);

    assertFalse(state.updateDatabase("db2", db2));
    // db2 is unchanged, but db1 was not revisited after the reset, so the state still has changes
    // pending.
    assertTrue(state.hasChanges());

    // db1, untouched since resetAll, comes back keyed by its name; clearing it leaves nothing
    // pending.
    Map<String, HiveEntity> deleted = state.findAndClearDeleted();
    assertEquals(1, deleted.size());
    assertEquals("db1", deleted.keySet().iterator().next());

    assertFalse(state.hasChanges());
  }

  @Test(expected = IllegalStateException.class)
  public void testInconsistentType() {
    HiveExtractorState state = new HiveExtractorState();
    state.updateDatabase("db1", hash());
    // The key "db1" is already held by a database, so registering it as a COLUMN is expected to
    // throw.
    state.updateEntity(HiveEntityType.COLUMN, "db1", null, hash());
  }

  @Test
  public void testViewTableType() {
    HTable table = new HTable("t1", "s1");
    assertEquals(table.getEntityType(), EntityType.TABLE);
    HView view = new HView("t1", "s1");
    assertEquals(view.getEntityType(), EntityType.VIEW);
  }

  /**
   * Post-increments the counter, so successive calls hash 0, 1, 2 and so on and never repeat
   * within one test instance.
   */
  private HashCode hash() {
    return Hashing.sha256().newHasher().putInt(currentHash++).hash();
  }
}
