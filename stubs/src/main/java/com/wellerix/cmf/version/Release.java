// Stand-in for the maker's version library Release: a product name with its version.
package com.wellerix.cmf.version;

public class Release {
  private final String product;
  private final VersionString version;

  private Release(String product, VersionString version) {
    this.product = product;
    this.version = version;
  }

  public static Release parse(String product, String version) {
    return new Release(product, VersionString.of(version));
  }

  public boolean lessThan(Release other) {
    return version.compareTo(other.version) < 0;
  }

  public boolean atLeast(Release other) {
    return version.compareTo(other.version) >= 0;
  }

  @Override
  public String toString() {
    return product + " " + version;
  }
}
