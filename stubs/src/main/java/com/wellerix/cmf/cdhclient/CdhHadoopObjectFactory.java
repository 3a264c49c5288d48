// Stand-in for the maker's cdh-client CdhHadoopObjectFactory: builds file systems, YARN clients and
// users over the Hadoop client libraries.
package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.common.yarn.YarnClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class CdhHadoopObjectFactory {
  private final org.apache.hadoop.security.UserGroupInformation loginUser;

  /**
   * @param loginUser the executor's Kerberos login, or null for the process's login user
   */
  public CdhHadoopObjectFactory(org.apache.hadoop.security.UserGroupInformation loginUser) {
    this.loginUser = loginUser;
  }

  /** The file system named by fs.defaultFS in the configuration. */
  public FileSystem getFileSystem(Map<String, String> conf) throws IOException {
    return new FileSystem(org.apache.hadoop.fs.FileSystem.newInstance(toHadoopConf(conf)));
  }

  public FileSystem getFileSystem(URI uri, Map<String, String> conf) throws IOException {
    return new FileSystem(org.apache.hadoop.fs.FileSystem.newInstance(uri, toHadoopConf(conf)));
  }

  public Path getPath(String path) {
    return new Path(path);
  }

  public YarnClient createYarnClient(Map<String, String> conf) {
    return new YarnClient(toHadoopConf(conf));
  }

  public UserGroupInformation getLoginUser() {
    try {
      return new UserGroupInformation(loginUser != null ? loginUser
          : org.apache.hadoop.security.UserGroupInformation.getLoginUser());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public UserGroupInformation createRemoteUser(String user) {
    return new UserGroupInformation(
        org.apache.hadoop.security.UserGroupInformation.createRemoteUser(user));
  }

  static Configuration toHadoopConf(Map<String, String> map) {
    Configuration conf = new Configuration();
    for (Map.Entry<String, String> e : map.entrySet()) {
      conf.set(e.getKey(), e.getValue());
    }
    return conf;
  }
}
