package com.wellerix.cdx.client.impl.bulk.download;

import java.io.Closeable;
import java.io.File;

public interface FileSystemDownloader extends Closeable {
  /**
   * Download the next file available
   * @param localFile the file to store the downloaded content
   * @return true if a file has been found. Otherwise, false
   */
  boolean download(File localFile);

  /**
   * Called when the most recently downloaded file could not be read.
   */
  void error();

  void commit();

  void rollback();
}
