// Stand-in for the maker's cdh-client FileStatus wrapper over Hadoop's FileStatus.
package com.wellerix.cmf.cdhclient.common.hdfs;

import org.apache.hadoop.fs.Path;

public class FileStatus {
  private final org.apache.hadoop.fs.FileStatus status;

  public FileStatus(org.apache.hadoop.fs.FileStatus status) {
    this.status = status;
  }

  public Path getPath() {
    return status.getPath();
  }

  public boolean isDir() {
    return status.isDirectory();
  }

  public long getLen() {
    return status.getLen();
  }
}
