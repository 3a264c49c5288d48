package com.wellerix.cdx.cdh.client;

import com.google.common.base.Optional;

import org.apache.commons.configuration.MapConfiguration;

/**
 * The interface of an Hive metastore client.
 *
 */
public interface HMSClientInterface {

  /**
   * Get the HMS instance UUID.
   * 
   * @param conf Use this config to connect to HMS.
   * @return The HMS instance UUID, or an absent value
   */
  public Optional<String> getUUID(final MapConfiguration conf);

}
