// Stand-in for the maker's Databus SDK Header: one name/value header of a record.
package com.wellerix.altus.dbus.model;

import lombok.Data;

@Data
public class Header {
  private String name;
  private String value;
}
