package com.wellerix.cdx.extractor.model;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The counters of every stream, shared by the whole process. A stream without registered counters
 * gets new ones on first use; until the server sets one, the data size has no limit.
 */
public class TelemetryPublisherCountersMap {
  private static final TelemetryPublisherCountersMap INSTANCE = new TelemetryPublisherCountersMap();

  private final ConcurrentMap<String, TelemetryPublisherCounters> counters =
      new ConcurrentHashMap<>();
  private volatile TelemetryPublisherDataSize dataSizeBean = new TelemetryPublisherDataSize(-1);

  public static TelemetryPublisherCountersMap getInstance() {
    return INSTANCE;
  }

  public TelemetryPublisherCounters get(String streamName) {
    return counters.computeIfAbsent(streamName, TelemetryPublisherCounters::new);
  }

  public void put(String streamName, TelemetryPublisherCounters streamCounters) {
    counters.put(streamName, streamCounters);
  }

  public TelemetryPublisherDataSize getDataSizeBean() {
    return dataSizeBean;
  }

  public void setDataSizeBean(TelemetryPublisherDataSize dataSizeBean) {
    this.dataSizeBean = dataSizeBean;
  }
}
