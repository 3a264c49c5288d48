// Stand-in for the maker's audit library AvroHiveAuditEvent: an Avro record of one Hive audit
// event, read by Jackson from the pushed JSON and written by the exporter as JSON.
package com.wellerix.navigator.ipc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;

@JsonIgnoreProperties(value = {"schema", "specificData"}, ignoreUnknown = true)
public class AvroHiveAuditEvent extends SpecificRecordBase {
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\","
      + "\"name\":\"AvroHiveAuditEvent\",\"namespace\":\"com.wellerix.navigator.ipc\",\"fields\":["
      + "{\"name\":\"serviceName\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}]},"
      + "{\"name\":\"eventTime\",\"type\":\"long\"},"
      + "{\"name\":\"username\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}]},"
      + "{\"name\":\"ipAddress\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}]},"
      + "{\"name\":\"operation\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}]},"
      + "{\"name\":\"databaseName\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}]},"
      + "{\"name\":\"tableName\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}]},"
      + "{\"name\":\"objectType\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}]},"
      + "{\"name\":\"operationText\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}]},"
      + "{\"name\":\"allowed\",\"type\":\"boolean\"}]}");

  private String serviceName;
  private long eventTime;
  private String username;
  private String ipAddress;
  private String operation;
  private String databaseName;
  private String tableName;
  private String objectType;
  private String operationText;
  private boolean allowed;

  public static Schema getClassSchema() {
    return SCHEMA$;
  }

  @Override
  public Schema getSchema() {
    return SCHEMA$;
  }

  @Override
  public Object get(int field) {
    switch (field) {
      case 0: return serviceName;
      case 1: return eventTime;
      case 2: return username;
      case 3: return ipAddress;
      case 4: return operation;
      case 5: return databaseName;
      case 6: return tableName;
      case 7: return objectType;
      case 8: return operationText;
      case 9: return allowed;
      default: throw new org.apache.avro.AvroRuntimeException("Bad index " + field);
    }
  }

  @Override
  public void put(int field, Object value) {
    switch (field) {
      case 0: serviceName = str(value); break;
      case 1: eventTime = (Long) value; break;
      case 2: username = str(value); break;
      case 3: ipAddress = str(value); break;
      case 4: operation = str(value); break;
      case 5: databaseName = str(value); break;
      case 6: tableName = str(value); break;
      case 7: objectType = str(value); break;
      case 8: operationText = str(value); break;
      case 9: allowed = (Boolean) value; break;
      default: throw new org.apache.avro.AvroRuntimeException("Bad index " + field);
    }
  }

  private static String str(Object value) {
    return value == null ? null : value.toString();
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public long getEventTime() {
    return eventTime;
  }

  public void setEventTime(long eventTime) {
    this.eventTime = eventTime;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public String getOperation() {
    return operation;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getObjectType() {
    return objectType;
  }

  public void setObjectType(String objectType) {
    this.objectType = objectType;
  }

  public String getOperationText() {
    return operationText;
  }

  public void setOperationText(String operationText) {
    this.operationText = operationText;
  }

  public boolean getAllowed() {
    return allowed;
  }

  public void setAllowed(boolean allowed) {
    this.allowed = allowed;
  }
}
