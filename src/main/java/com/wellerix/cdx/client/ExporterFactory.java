package com.wellerix.cdx.client;

import com.wellerix.cdx.client.impl.NullExporter;
import com.wellerix.cdx.client.impl.bulk.CdxBulkExporter;

import org.apache.commons.lang.NotImplementedException;

/**
 * Factory for {@link com.wellerix.cdx.client.CdxExporter} implementations so that the
 * producer implementation is hidden from the emitter using it.
 */
public class ExporterFactory {

  private final ExporterType type;

  public ExporterFactory(ExporterType type){
    this.type = type;
  }

  /**
   * Creates an exporting producer implementation suitable for use in emitting telemetry to
   * a given destination.
   *
   * @param <T> The type of objects which will be accepted by the producer
   * @return the exporter for the configured type
   */
  public <T> CdxExporter<T> newExporter(String streamName, ExporterConfig config){

    // The type is fixed per factory. Each call builds a new exporter for the given stream.
    switch(type){
      case NOOP:
        return new NullExporter<T>(streamName);
      case FILE:
        return new CdxBulkExporter<T>(streamName, config);
      // Reached only if ExporterType gains a constant that this switch does not handle.
      default:
        throw new NotImplementedException("Unsupported databus type " + type.name());
    }
  }
}
