// Stand-in for the maker's cdh-client FileSystem wrapper: path-string access to a Hadoop FileSystem.
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.Closeable;
import java.io.IOException;

import org.apache.hadoop.fs.GlobFilter;
import org.apache.hadoop.fs.Path;

public class FileSystem implements Closeable {
  private final org.apache.hadoop.fs.FileSystem fs;

  public FileSystem(org.apache.hadoop.fs.FileSystem fs) {
    this.fs = fs;
  }

  public FSDataInputStream open(String path) throws IOException {
    return new FSDataInputStream(fs.open(new Path(path)));
  }

  public FileStatus[] listStatus(String path) throws IOException {
    return wrap(fs.listStatus(new Path(path)));
  }

  /** The entries of dir whose names match a glob such as "job_1*jhist". */
  public FileStatus[] listStatus(String dir, String globPattern) throws IOException {
    return wrap(fs.listStatus(new Path(dir), new GlobFilter(globPattern)));
  }

  public boolean delete(String path, boolean recursive) throws IOException {
    return fs.delete(new Path(path), recursive);
  }

  @Override
  public void close() throws IOException {
    fs.close();
  }

  private static FileStatus[] wrap(org.apache.hadoop.fs.FileStatus[] statuses) {
    FileStatus[] result = new FileStatus[statuses.length];
    for (int i = 0; i < statuses.length; i++) {
      result[i] = new FileStatus(statuses[i]);
    }
    return result;
  }
}
