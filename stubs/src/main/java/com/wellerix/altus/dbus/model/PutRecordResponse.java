// Stand-in for the maker's Databus SDK PutRecordResponse.
package com.wellerix.altus.dbus.model;

import lombok.Data;

@Data
public class PutRecordResponse {
  private Record record;
}
