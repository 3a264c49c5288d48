/*
 * Accepts and drops every table; rollover and close do nothing.
 */
package com.wellerix.cdx.extractor.util;

public class NullTableWriter implements TableWriter {

  @Override
  public void addTable(String db, String table) {

  }

  @Override
  public void rollover() {

  }

  @Override
  public void close() {

  }
}
