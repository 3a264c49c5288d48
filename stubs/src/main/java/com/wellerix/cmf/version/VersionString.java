// Stand-in for the maker's version library VersionString: a dotted version such as "7.1.7" or
// "7.1.7-1.p0.123" compared number by number on its leading numeric parts.
package com.wellerix.cmf.version;

import java.util.ArrayList;
import java.util.List;

public class VersionString implements Comparable<VersionString> {
  private final String version;
  private final List<Long> parts = new ArrayList<>();

  private VersionString(String version) {
    this.version = version;
    for (String part : version.trim().split("\\.")) {
      int end = 0;
      while (end < part.length() && Character.isDigit(part.charAt(end))) {
        end++;
      }
      if (end == 0) {
        break;
      }
      parts.add(Long.parseLong(part.substring(0, end)));
      if (end < part.length()) {
        // A qualifier such as "-1" ends the numeric parts.
        break;
      }
    }
  }

  public static VersionString of(String version) {
    return new VersionString(version);
  }

  /** The n-th numeric part (0 for the major version); parts past the end are 0. */
  public Long getNthPart(int n) {
    return n < parts.size() ? parts.get(n) : 0L;
  }

  /** Compares part by part as numbers; missing parts count as 0, so "5.11" equals "5.11.0". */
  @Override
  public int compareTo(VersionString other) {
    int n = Math.max(parts.size(), other.parts.size());
    for (int i = 0; i < n; i++) {
      int c = getNthPart(i).compareTo(other.getNthPart(i));
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VersionString && compareTo((VersionString) o) == 0;
  }

  @Override
  public int hashCode() {
    int n = parts.size();
    while (n > 0 && parts.get(n - 1) == 0) {
      n--;
    }
    return parts.subList(0, n).hashCode();
  }

  @Override
  public String toString() {
    return version;
  }
}
