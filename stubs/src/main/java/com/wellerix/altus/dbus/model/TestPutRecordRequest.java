// Stand-in for the maker's Databus SDK TestPutRecordRequest: the body of the connection check.
package com.wellerix.altus.dbus.model;

public class TestPutRecordRequest {
}
