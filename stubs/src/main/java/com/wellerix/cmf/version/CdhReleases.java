// Stand-in for the maker's version library CdhReleases: the first release of each major version.
package com.wellerix.cmf.version;

public final class CdhReleases {
  public static final Release CDH5_0_0 = Release.parse("CDH", "5.0.0");
  public static final Release CDH6_0_0 = Release.parse("CDH", "6.0.0");
  public static final Release CDH7_0_0 = Release.parse("CDH", "7.0.0");

  private CdhReleases() {
  }
}
