package com.wellerix.cdx.client;

import com.wellerix.cdx.extractor.model.Entity;
import com.google.common.base.Optional;

import java.io.IOException;

/**
 * A pull source of entities. Progress is kept by commit and undone by rollback, and close releases
 * what poll opened.
 */
public interface CdxImporter extends AutoCloseable {
  /**
   * Returns an entity from cdx incoming stream.
   *
   * @param timeout amount of time to wait for a next record
   * @return a record coming down the incoming stream or nothing (absent) if no record is currently available
   */
  Optional<Entity> poll(long timeout) throws IOException;

  /**
   * Commits the progress
   */
  void commit();

  /**
   * Go back to last committed offset
   */
  void rollback();
}
