package com.wellerix.cdx.client.util;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationUtils;

/**
 * A composite configuration in which the first configuration holding a key wins.
 */
public class CdxCompositeConfiguration extends CompositeConfiguration {

  public CdxCompositeConfiguration() {
  }

  /**
   * Keeps a copy of each configuration, so later changes to a source (system properties, say) do
   * not show through.
   */
  public CdxCompositeConfiguration(Collection<Configuration> configurations) {
    super(copies(configurations));
  }

  private static List<Configuration> copies(Collection<Configuration> configurations) {
    List<Configuration> copies = Lists.newArrayList();
    for (Configuration c : configurations) {
      // The source has already split its values into lists; the copy keeps them as they are.
      BaseConfiguration copy = new BaseConfiguration();
      copy.setDelimiterParsingDisabled(true);
      ConfigurationUtils.copy(c, copy);
      copies.add(copy);
    }
    return copies;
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
