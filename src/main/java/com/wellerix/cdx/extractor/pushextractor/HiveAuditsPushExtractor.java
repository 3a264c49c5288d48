/*
 * Sends each Hive audit event in a batch to the exporter one at a time, counts successes and
 * failures against the exporter's stream, and records the newest event time so the base class can
 * judge shutdown readiness. A NullTableWriter is passed to the base class.
 */
package com.wellerix.cdx.extractor.pushextractor;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.wellerix.cdx.extractor.util.NullTableWriter;
import com.wellerix.navigator.ipc.AvroHiveAuditEvent;

import java.util.Collection;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveAuditsPushExtractor extends AbstractPushExtractor<AvroHiveAuditEvent, AvroHiveAuditEvent> {

  private static final Logger LOG = LoggerFactory.getLogger(HiveAuditsPushExtractor.class);
  private static TelemetryPublisherCountersMap tpCounters = TelemetryPublisherCountersMap.getInstance();

  public HiveAuditsPushExtractor(PushExtractorContext context, CdxExporter<AvroHiveAuditEvent> exporter) {
    super(context, exporter, new NullTableWriter());
  }

  @Override
  public boolean extract(Collection<AvroHiveAuditEvent> events) {
    // Starting from the current maximum keeps the finish time from dropping; e.g. a maximum of 500
    // and events at 300 and 700 leave 700.
    long maxEndTimeStamp = maxFinishTime;
    for (AvroHiveAuditEvent event : events) {
      try {
        cdxExporter.send(event);
        tpCounters.get(cdxExporter.getStreamName()).incrementIngestSuccessCount();
        maxEndTimeStamp = Math.max(maxEndTimeStamp, event.getEventTime());
      } catch (Exception ex) {
        LOG.error(String.format("Error extracting Hive audit event %s",
          event.getServiceName()), ex);
        tpCounters.get(cdxExporter.getStreamName()).incrementIngestFailCount();
        // Rethrowing skips the rest of the batch and the updateTimes call, so neither timestamp
        // moves even for events already sent.
        throw ex;
      }
    }
    updateTimes(maxEndTimeStamp, Instant.now().getMillis());
    LOG.debug("Extracted {} hive audits successfully", events.size());
    // The method only ever returns true; a failure leaves by exception instead.
    return true;
  }
}
