// Stand-in for the maker's audit library AvroAuditEvent2: an Avro record wrapping one audit event;
// a Hive event sits in "hive", and events of other services (other fields) leave it null.
package com.wellerix.navigator.ipc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;

@JsonIgnoreProperties(value = {"schema", "specificData"}, ignoreUnknown = true)
public class AvroAuditEvent2 extends SpecificRecordBase {
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\","
      + "\"name\":\"AvroAuditEvent2\",\"namespace\":\"com.wellerix.navigator.ipc\",\"fields\":["
      + "{\"name\":\"hive\",\"type\":[\"null\"," + AvroHiveAuditEvent.SCHEMA$ + "],\"default\":null}]}");

  private AvroHiveAuditEvent hive;

  public static Schema getClassSchema() {
    return SCHEMA$;
  }

  @Override
  public Schema getSchema() {
    return SCHEMA$;
  }

  @Override
  public Object get(int field) {
    if (field == 0) {
      return hive;
    }
    throw new org.apache.avro.AvroRuntimeException("Bad index " + field);
  }

  @Override
  public void put(int field, Object value) {
    if (field != 0) {
      throw new org.apache.avro.AvroRuntimeException("Bad index " + field);
    }
    hive = (AvroHiveAuditEvent) value;
  }

  public AvroHiveAuditEvent getHive() {
    return hive;
  }

  public void setHive(AvroHiveAuditEvent hive) {
    this.hive = hive;
  }
}
