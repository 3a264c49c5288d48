// Stand-in for the maker's Databus SDK Record: a record registered on a stream; the service fills
// in its id, status and the URL its payload is PUT to.
package com.wellerix.altus.dbus.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Record {
  private String recordId;
  private String streamName;
  private String partitionKey;
  private Long payloadSize;
  private List<Header> headers = new ArrayList<>();
  private String status;
  private String uploadUrl;
}
