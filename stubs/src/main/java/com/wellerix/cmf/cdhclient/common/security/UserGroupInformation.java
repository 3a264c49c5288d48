// Stand-in for the maker's cdh-client UserGroupInformation wrapper over Hadoop's UGI.
package com.wellerix.cmf.cdhclient.common.security;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

public class UserGroupInformation {
  private final org.apache.hadoop.security.UserGroupInformation ugi;

  public UserGroupInformation(org.apache.hadoop.security.UserGroupInformation ugi) {
    this.ugi = ugi;
  }

  public <T> T doAs(PrivilegedExceptionAction<T> action)
      throws IOException, InterruptedException {
    return ugi.doAs(action);
  }

  @Override
  public String toString() {
    return ugi.toString();
  }
}
