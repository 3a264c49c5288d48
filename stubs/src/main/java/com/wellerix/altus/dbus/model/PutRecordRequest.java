// Stand-in for the maker's Databus SDK PutRecordRequest.
package com.wellerix.altus.dbus.model;

import lombok.Data;

@Data
public class PutRecordRequest {
  private Record record;
}
