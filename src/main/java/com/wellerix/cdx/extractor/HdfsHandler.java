/*
 * Finds the filesystem URL of an HDFS service through the management API client and stores it on
 * the service model. updateServiceUrl lists the service's NameNode roles, skips standby ones, and
 * uses the first remaining one to build a combined configuration and read its fs.defaultFS. When
 * SSL is enabled or the NameNode has a nameservice, that configuration is the NameNode's own
 * core-site and hdfs-site files with the cluster config laid over them; otherwise it is a copy of
 * the cluster config alone.
 */
package com.wellerix.cdx.extractor;

import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check a source HDFS instance and find correct URL
 */
public class HdfsHandler {
    @VisibleForTesting
    static final String HDFS_SERVICE_TYPE = "HDFS";
    @VisibleForTesting
    static final String DEFAULT_FS_URL_PROP = "fs.defaultFS";

    @VisibleForTesting
    static final String NAME_NODE_ROLE_TYPE = "NAMENODE";
    @VisibleForTesting
    static final String NAME_SERVICE_CONFIGURATION_NAME = "dfs_federation_namenode_nameservice";
    private static final Logger LOG = LoggerFactory.getLogger(HdfsHandler.class);

    public static boolean isCompatible(ApiService service) {
        return HDFS_SERVICE_TYPE.equals(service.getType());
    }

    public static void updateServiceUrl(CmApiClient client, ApiService service,
                                 HadoopConfiguration config, Service svc) {
        Collection<ApiRole> nameNodes = client.getRolesByType(service, NAME_NODE_ROLE_TYPE, true);

        for (ApiRole nameNode : nameNodes) {
            // Only STANDBY is skipped, so any other status, or a null one, is accepted; if every
            // NameNode is standby or there are none, the service URL is left unchanged.
            if (nameNode.getHaStatus() == ApiRole.HaStatus.STANDBY) {
                LOG.debug("Skipping namenode {} because it's not active.", nameNode.getName());
                continue;
            }

            String nameService = client.getRoleConfig(nameNode, NAME_SERVICE_CONFIGURATION_NAME);
            HadoopConfiguration taskConf = makeCombinedConfig(client, config, nameNode, nameService,
                    service);

            String sourceUrl = taskConf.getString(DEFAULT_FS_URL_PROP);
            svc.setServiceUrl(sourceUrl);
            // Only the first NameNode that is not standby is used.
            break;
        }
    }

    @VisibleForTesting
    static HadoopConfiguration makeCombinedConfig(CmApiClient client,
                                                  HadoopConfiguration config,
                                                  ApiRole nameNode,
                                                  String nameService,
                                                  ApiService service) {
        // parseBoolean gives false for null or any value other than "true" in any case, so a
        // missing setting counts as SSL disabled.
        boolean isSslEnabled = Boolean.parseBoolean(client.getServiceConfig(service, "hdfs_hadoop_ssl_enabled"));
        HadoopConfiguration combined;
        if (isSslEnabled || !Strings.isNullOrEmpty(nameService)) {
            // Load the namenode's hdfs-site and core-site settings and then add the cluster
            // config on top. A federated HDFS instance will not have the service's
            // "fs.defaultFS" in the cluster config, so the namenode's configs supply it.
            combined = new HadoopConfiguration();

            for (String configFile : new String[] {"core-site.xml",
                    "hdfs-site.xml"}) {
                try {
                    combined.load(client.getRoleConfigFile(nameNode, configFile));
                } catch (IOException ioe) {
                    // The IOException is rethrown unchecked, so updateServiceUrl fails rather than
                    // setting a URL from a partly loaded configuration.
                    throw new RuntimeException(ioe);
                }
            }

            // Cluster values overwrite file values for the same key, so a cluster fs.defaultFS
            // wins; the NameNode files supply it only when the cluster config lacks that key.
            for (Map.Entry<String, String> entry : config.asStringMap().entrySet()) {
                combined.setProperty(entry.getKey(), entry.getValue());
            }
        } else {
            // Otherwise we can rely on the cluster config's "fs.defaultFS".
            combined = new HadoopConfiguration(Maps.<String, String>newHashMap(config.asStringMap()));
        }
        return combined;
    }
}
