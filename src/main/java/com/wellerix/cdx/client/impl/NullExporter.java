/*
 * Implements the exporter contract as a no-op: send, flush and close do nothing with what they
 * get, and only the stream name passed to the constructor is kept and returned.
 */
package com.wellerix.cdx.client.impl;

import com.wellerix.cdx.client.CdxExporter;

import java.util.concurrent.TimeUnit;

/**
 * A Exporter implementation which disregards all exports.
 */
public class NullExporter<T> implements CdxExporter<T> {

  private final String streamName;

  public NullExporter(String streamName) {
    this.streamName = streamName;
  }

  @Override
  public void send(T rec) {
  }

  @Override
  public String getStreamName() {
    return streamName;
  }

  @Override
  public void close(long timeout, TimeUnit unit) {
  }

  @Override
  public void flush() {
  }
}
