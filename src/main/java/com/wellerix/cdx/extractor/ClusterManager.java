/*
 * Keeps one Cluster record per generated cluster id, built from API cluster data plus Altus
 * settings from the options. Ids come from the id generator applied to the UUID and cluster name,
 * so an ApiCluster and the Cluster built from it map to the same key. Records live only in an
 * in-memory map, and nothing here removes them.
 */
package com.wellerix.cdx.extractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.ClusterStatus;
import com.wellerix.cdx.extractor.util.ClusterIdGenerator;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class manages the Cluster(s)
 * It is used to keep track of unique clusters.
 * This a singleton class to ensure that same instance is used globally.
 * This class is not thread safe, and doesn't need to be as of now.
 */
@Component
public class ClusterManager {
  /**
   * Keyed by the id from generateClusterId and filled only by createCluster.
   */
  private final Map<String, Cluster> clusterIdMap = Maps.newHashMap();
  private final ClusterIdGenerator idGenerator;
  private final CdhExtractorOptions options;

  @Autowired
  public ClusterManager(ClusterIdGenerator idGenerator, CdhExtractorOptions options) {
    this.idGenerator = idGenerator;
    this.options = options;
  }

  boolean hasCluster(ApiCluster c) {
    return clusterIdMap.containsKey(generateClusterId(c));
  }

  /**
   * Returns the stored record when the id is known. Otherwise it builds and registers a new one,
   * so repeated calls for the same cluster return the same instance.
   */
  public Cluster getOrCreateCluster(ApiCluster c) {
    String id = generateClusterId(c);

    Cluster cluster = clusterIdMap.get(id);
    if (cluster == null) {
      cluster = createCluster(c);
    }

    return cluster;
  }

  /**
   * Always builds a fresh record and puts it under the id, replacing any earlier entry with that
   * id. A null owner list becomes an empty list.
   */
  Cluster createCluster(ApiCluster c) {
    List<String> owners = Lists.newLinkedList();
    if (c.getMaintenanceOwners() != null) {
      for(ApiEntityType o: c.getMaintenanceOwners()) {
        owners.add(o.name());
      }
    }

    String id = generateClusterId(c);

    Cluster cluster = new Cluster();
    cluster.setCdxId(id);
    cluster.setCmUuid(c.getUuid());
    cluster.setName(c.getName());
    cluster.setVersion(c.getFullVersion());
    cluster.setDisplayName(c.getDisplayName());
    cluster.setMaintenanceMode(c.getMaintenanceMode());
    cluster.setMaintenanceOwners(owners);
    cluster.setEnvName(options.getAltusEnvName());
    cluster.setAltusClusterName(options.getAltusClusterName());
    // Optional Altus fields are set only when the option is non-empty, so a null or "" option
    // leaves the field at whatever Cluster defaults to.
    if (StringUtils.isNotEmpty(options.getAltusClusterOwner())) {
      cluster.setAltusClusterOwner(options.getAltusClusterOwner());
    }
    if (StringUtils.isNotEmpty(options.getAltusClusterType())) {
      cluster.setAltusClusterType(options.getAltusClusterType());
    }
    if (StringUtils.isNotEmpty(options.getAltusClusterInstanceTypeWorker())) {
      cluster.setAltusInstanceTypeWorker(options.getAltusClusterInstanceTypeWorker());
    }
    if (StringUtils.isNotEmpty(options.getAltusClusterInstanceTypeComputeWorker())) {
      cluster.setAltusInstanceTypeComputeWorker(options.getAltusClusterInstanceTypeComputeWorker());
    }
    if (StringUtils.isNotEmpty(options.getAltusClusterAwsRegion())) {
      cluster.setAltusAwsRegion(options.getAltusClusterAwsRegion());
    }
    // Zero means no creation time was configured. Any other value is taken as epoch milliseconds
    // by the Instant constructor.
    if (options.getAltusClusterCreationTime() != 0) {
      cluster.setClusterCreationTime(new Instant(options.getAltusClusterCreationTime()));
    }
    cluster.setStatus(ClusterStatus.RUNNING);

    clusterIdMap.put(id, cluster);
    return cluster;
  }

  String generateClusterId(ApiCluster c) {
    return idGenerator.generateIdentity(c.getUuid(), c.getName());
  }

  /**
   * Uses the same two inputs as the ApiCluster overload, since cmUuid and name are copied from the
   * ApiCluster in createCluster.
   */
  String generateClusterId(Cluster c) {
    return idGenerator.generateIdentity(c.getCmUuid(), c.getName());
  }
}
