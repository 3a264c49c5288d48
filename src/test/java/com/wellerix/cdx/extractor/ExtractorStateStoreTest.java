/*
 * Exercises ExtractorStateStore in the temporary data directory from BaseExtractorTest: saving
 * objects under one or more keys, loading them back by class, and deleting them. A load is
 * expected to return null for a key combination that was never saved. A class with an extra field
 * is expected to load from data saved by a class without that field, leaving the field null.
 */
package com.wellerix.cdx.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileNotFoundException;

import org.junit.Test;

public class ExtractorStateStoreTest extends BaseExtractorTest {
  @Test
  public void testStateStore() throws Exception {
    DummyState state1 = new DummyState();
    state1.value = "value1";
    DummyState state2 = new DummyState();
    state2.value = "value2";

    // Saved under key and value1. Loading by value1 alone, or by key and value2, must find
    // nothing.
    stateStore.save(state1, "key", state1.value);
    assertNull(stateStore.load(DummyState.class, state1.value));
    assertNull(stateStore.load(DummyState.class, "key", state2.value));
    DummyState loaded = stateStore.load(DummyState.class, "key", state1.value);
    assertEquals(state1.value, loaded.value);

    // A second entry under the same first key leaves the first entry readable.
    stateStore.save(state2, "key", state2.value);
    loaded = stateStore.load(DummyState.class, "key", state1.value);
    assertEquals(state1.value, loaded.value);
    loaded = stateStore.load(DummyState.class, "key", state2.value);
    assertEquals(state2.value, loaded.value);

    // Deleting key and value1 makes that load return null again.
    stateStore.delete("key", state1.value);
    assertNull(stateStore.load(DummyState.class, "key", state1.value));
  }

  @Test
  public void testStateStoreWithMissingProperty() throws FileNotFoundException {
    DummyState state1 = new DummyState();
    state1.value = "value1";
    stateStore.save(state1, "key");
    DummyState loadedSummyState =stateStore.load(DummyState.class, "key");
    assertEquals(state1.value, loadedSummyState.value);
    // Reads data written for DummyState into DummyState2. value2 has no stored value and stays
    // null.
    DummyState2 loadedSummyState2 =stateStore.load(DummyState2.class, "key");
    assertEquals(state1.value, loadedSummyState2.value);
    assertNull(loadedSummyState2.value2);
  }

  private static final class DummyState {
    public String value;
  }

  private static final class DummyState2 {
    public String value;
    public String value2;
  }
}
