// Stand-in for the maker's cdh-client HadoopConfiguration: a cluster client configuration kept as a
// commons-configuration map, filled from Hadoop *-site.xml files.
package com.wellerix.cmf.cdhclient;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HadoopConfiguration extends org.apache.commons.configuration.MapConfiguration {

  public HadoopConfiguration() {
    this(new HashMap<String, String>());
  }

  public HadoopConfiguration(Map<String, String> map) {
    super(map);
    // Values are kept whole (Hadoop values often hold commas); getStringArray splits on demand.
    setDelimiterParsingDisabled(true);
  }

  public boolean isSecure() {
    return "kerberos".equalsIgnoreCase(getString("hadoop.security.authentication"));
  }

  /**
   * Splits a single comma-separated value, e.g. "rm1,rm2", the way Hadoop's getStrings does.
   */
  @Override
  public String[] getStringArray(String key) {
    Object value = getProperty(key);
    if (value instanceof String) {
      return StringUtils.stripAll(StringUtils.split((String) value, ','));
    }
    return super.getStringArray(key);
  }

  /**
   * Every entry as a string; a key with several values gives them joined with ",".
   */
  public ImmutableMap<String, String> asStringMap() {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    for (Map.Entry<String, Object> e : getMap().entrySet()) {
      if (e.getValue() instanceof Collection) {
        builder.put(e.getKey(), Joiner.on(",").skipNulls().join((Collection<?>) e.getValue()));
      } else if (e.getValue() != null) {
        builder.put(e.getKey(), e.getValue().toString());
      }
    }
    return builder.build();
  }

  /**
   * Adds the name/value pairs of every property element in a Hadoop configuration XML document,
   * replacing earlier values. A document without property elements adds nothing.
   */
  public void load(InputStream in) throws IOException {
    NodeList properties;
    try {
      properties = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
          .getElementsByTagName("property");
    } catch (Exception e) {
      throw new IOException("Cannot parse configuration XML", e);
    }
    for (int i = 0; i < properties.getLength(); i++) {
      Element property = (Element) properties.item(i);
      String name = childText(property, "name");
      String value = childText(property, "value");
      if (name != null && value != null) {
        setProperty(name.trim(), value);
      }
    }
  }

  private static String childText(Element parent, String tag) {
    NodeList nodes = parent.getElementsByTagName(tag);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
  }
}
