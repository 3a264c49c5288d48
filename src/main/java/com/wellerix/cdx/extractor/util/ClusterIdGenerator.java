package com.wellerix.cdx.extractor.util;

import com.wellerix.cdx.client.util.MD5IdGenerator;

/**
 * Cluster ids: the MD5 of the cluster manager's cluster UUID and the cluster name.
 */
public class ClusterIdGenerator extends MD5IdGenerator {

  public String generateIdentity(String cmUuid, String clusterName) {
    return MD5IdGenerator.generateIdentity(new String[] {cmUuid, clusterName});
  }
}
