/*
 * Reads the Hive metastore database UUID using settings from a commons MapConfiguration. The map
 * is copied into a Hadoop Configuration and wrapped in a HiveConf, which opens a thrift metastore
 * client that is queried once and closed; thrift failures are logged at debug level and give an
 * absent result.
 */
package com.wellerix.cdx.cdh.client;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of HMSClientInterface backed by the thrift HiveMetaStoreClient.
 */
public class HMSClient implements HMSClientInterface {
    private static final Logger LOG = LoggerFactory.getLogger(HMSClient.class);

    @Override
    public Optional<String> getUUID(MapConfiguration config) {

        // Try-with-resources closes the client even if the UUID call throws; MetaException from
        // setup is a TException, so connection failures also land in the catch.
        try (HiveMetaStoreClient hmsClient = setUpConnection(config)) {
            return Optional.of(hmsClient.getMetastoreDbUuid());
        } catch (TException ex) {
            LOG.debug("Exception when connecting to HMS", ex);
            return Optional.absent();
        }
    }

    private HiveMetaStoreClient setUpConnection(MapConfiguration configMap)
            throws MetaException {
        Configuration config = convertConfigMapToHadoopConfig(configMap);
        HiveConf conf = new HiveConf(config, HMSClient.class);
        return new HiveMetaStoreClient(conf, null);
    }


    public Configuration convertConfigMapToHadoopConfig(MapConfiguration configMap) {
        if (configMap == null) {
            return null;
        }

        Configuration config = new Configuration();
        for (Map.Entry<String, Object> entry : configMap.getMap().entrySet()) {
            if (isSingleValued(entry.getValue())) {
                config.set(entry.getKey(), entry.getValue().toString());
            } else {
                // Collection values go through setStrings, which stores them comma-joined, so a
                // list [a, b] becomes "a,b".
                config.setStrings(entry.getKey(), configMap.getStringArray(entry.getKey()));
            }
        }
        return config;
    }

    private boolean isSingleValued(Object value) {
        // Array values fail here with IllegalArgumentException; a null value throws
        // NullPointerException on getClass.
        Preconditions.checkArgument(!value.getClass().isArray());

        return !(value instanceof Collection);
    }
}
