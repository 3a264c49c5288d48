/*
 * Sink for database and table name pairs, with rollover and close.
 */
package com.wellerix.cdx.extractor.util;

public interface TableWriter {

  void addTable(String db, String table);

  void rollover();

  void close();
}
