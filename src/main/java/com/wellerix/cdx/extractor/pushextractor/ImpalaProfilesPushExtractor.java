/*
 * Pushes each Impala profile string in a batch to the exporter, counting successes and failures
 * against the exporter's stream. Because profiles carry no timestamp, a batch can only delay
 * shutdown through the last extraction time, not through maxFinishTime.
 */
package com.wellerix.cdx.extractor.pushextractor;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.wellerix.cdx.extractor.util.NullTableWriter;

import java.util.Collection;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpalaProfilesPushExtractor extends AbstractPushExtractor<String, String> {

  private static final Logger LOG = LoggerFactory.getLogger(ImpalaProfilesPushExtractor.class);
  private static TelemetryPublisherCountersMap tpCounters = TelemetryPublisherCountersMap.getInstance();

  public ImpalaProfilesPushExtractor(PushExtractorContext context, CdxExporter<String> exporter) {
    super(context, exporter, new NullTableWriter());
  }

  @Override
  public boolean extract(Collection<String> events) {
    // An empty batch still reaches updateTimes and so restarts the shutdown wait.
    for (String event : events) {
      try {
        cdxExporter.send(event);
        tpCounters.get(cdxExporter.getStreamName()).incrementIngestSuccessCount();
      } catch (Exception ex) {
        LOG.error(String.format("Error extracting Impala profile event %s", event), ex);
        tpCounters.get(cdxExporter.getStreamName()).incrementIngestFailCount();
        // Rethrowing stops the batch before updateTimes, so a failed batch does not restart the
        // wait even if earlier profiles were sent.
        throw ex;
      }
    }
    // Profiles carry no event time, so only the last extraction time moves; it restarts the
    // shutdown wait.
    updateTimes(maxFinishTime, Instant.now().getMillis());
    // Only true is ever returned; failures propagate as exceptions.
    LOG.debug("Extracted {} Profiles successfully", events.size());
    return true;
  }
}
