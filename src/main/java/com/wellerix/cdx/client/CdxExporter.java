package com.wellerix.cdx.client;

import java.util.concurrent.TimeUnit;

/**
 * A CdxExporter accepts records and exports them in some fashion to an end system.
 *
 * @param <T> The type of object which is accepted by this CdxExporter.
 */
public interface CdxExporter<T> {

  public void send(T record);

  public String getStreamName();

  /**
   * timeout is counted in units of tu, e.g. 30 with TimeUnit.SECONDS.
   */
  public void close(long timeout, TimeUnit tu);

  public void flush();
}
