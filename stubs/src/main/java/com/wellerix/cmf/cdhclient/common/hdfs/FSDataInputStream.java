// Stand-in for the maker's cdh-client FSDataInputStream wrapper over Hadoop's FSDataInputStream.
package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class FSDataInputStream implements Closeable {
  private final org.apache.hadoop.fs.FSDataInputStream in;

  public FSDataInputStream(org.apache.hadoop.fs.FSDataInputStream in) {
    this.in = in;
  }

  public InputStream getInputStream() {
    return in;
  }

  @Override
  public void close() throws IOException {
    in.close();
  }
}
