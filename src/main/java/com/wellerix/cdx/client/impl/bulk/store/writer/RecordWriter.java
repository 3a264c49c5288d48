/*
 * Contract for writing records one by one, with a close that throws no checked exception.
 */
package com.wellerix.cdx.client.impl.bulk.store.writer;

import java.io.Closeable;

public interface RecordWriter<T> extends Closeable {
  void writeRecord(T rec);

  @Override
  void close();
}
