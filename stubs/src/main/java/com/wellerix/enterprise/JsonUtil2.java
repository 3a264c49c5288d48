// Stand-in for the maker's enterprise library JsonUtil2: Jackson helpers for Avro records.
package com.wellerix.enterprise;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class JsonUtil2 {
  /**
   * A mix-in for Avro's SpecificRecordBase that leaves the record's schema out of its JSON.
   */
  @JsonIgnoreProperties({"schema", "specificData"})
  public abstract static class AvroNoSchemaFieldMixIn {
  }
}
