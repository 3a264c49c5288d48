/*
 * Pull-style entity source: readRecord yields absent at the end, and close declares no checked
 * exception.
 */
package com.wellerix.cdx.client.impl.bulk.reader;

import com.wellerix.cdx.extractor.model.Entity;
import com.google.common.base.Optional;

import java.io.Closeable;

public interface RecordReader extends Closeable {
  Optional<Entity> readRecord();

  @Override
  void close();
}
