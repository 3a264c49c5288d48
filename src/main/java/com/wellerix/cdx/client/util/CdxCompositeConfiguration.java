package com.wellerix.cdx.client.util;

import java.util.Collection;
import java.util.List;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;

/**
 * A composite configuration in which the first configuration holding a key wins.
 */
public class CdxCompositeConfiguration extends CompositeConfiguration {

  public CdxCompositeConfiguration() {
  }

  public CdxCompositeConfiguration(Collection<Configuration> configurations) {
    super(configurations);
  }

  /**
   * The value of the key; when it holds several values (a repeated key or a delimited list), the
   * last one, as java.util.Properties would keep it.
   */
  public Object getLastProperty(String key) {
    Object value = getProperty(key);
    if (value instanceof List && !((List<?>) value).isEmpty()) {
      List<?> values = (List<?>) value;
      return values.get(values.size() - 1);
    }
    return value;
  }
}
