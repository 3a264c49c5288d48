package com.wellerix.cdx.client.impl.bulk.store;

import com.wellerix.cdx.client.impl.bulk.upload.FileUploader;

import java.io.Closeable;
import java.util.Collection;

/**
 * Class to store records of one type. Underlying implementation can ensure that
 * any records persisted by persist(..) are uploaded either through an
 * asynchronous background process or through periodic calls to export(...)
 * 
 */

public interface RecordStore<T> extends Closeable {
  /**
   * Both stores here throw IllegalStateException once closed. Persisted records reach subscribers
   * only when export runs.
   */
  public void persist(T record);

  public void addSubscriber(FileUploader uploader);

  /**
   * Export the persisted records to all registered subscribers.
   */
  public void export();

  /**
   * Get all registered subscribers
   */
  public Collection<FileUploader> getAllSubscribers();

}
