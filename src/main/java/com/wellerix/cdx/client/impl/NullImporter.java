/*
 * Implements the importer with nothing to read: poll returns absent at once, whatever the timeout,
 * and commit, rollback and close do nothing.
 */
package com.wellerix.cdx.client.impl;

import com.wellerix.cdx.client.CdxImporter;
import com.wellerix.cdx.extractor.model.Entity;
import com.google.common.base.Optional;

/**
 * An importer that never returns anything.
 */
public class NullImporter implements CdxImporter {

  @Override
  public Optional<Entity> poll(long timeout) {
    return Optional.absent();
  }

  @Override
  public void commit() {
  }

  @Override
  public void rollback() {
  }

  @Override
  public void close() {
  }
}
