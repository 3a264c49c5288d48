/*
 * Holds one QueryDataFileScanner over the Hive query_data folder and mirrors its JSON offset into
 * the poller state. The constructor sets up the proto loggers, then starts the scanner from the
 * saved offset or, when none is saved, from the date dir a lookback period before today, and saves
 * that start at once.
 */
package com.wellerix.cdx.extractor.hive.tez;

import java.io.IOException;
import java.time.LocalDate;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.util.SystemClock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the query_data scanner and copies its offset into the poller state after every read.
 */
public class QueryDataFileScannerWrapper {

  private static final Logger LOG = LoggerFactory.getLogger(QueryDataFileScannerWrapper.class);

  private final QueryDataFileScanner scanner;

  QueryDataFileScannerWrapper(HivePollerState currentState, HiveExtractorContext context, Configuration tezConf)
      throws Exception {
    HiveProtoLoggers loggers = new HiveProtoLoggers();
    if (!loggers.setup(tezConf, SystemClock.getInstance())) {
      throw new Exception("Could not initialize HiveProtoLoggers, setupHiveQueryDataFileScanner failed");
    }
    scanner = new QueryDataFileScanner(loggers.getQueryEventsLogger());
    if (currentState.getLastOffset() == null) {
      scanner.setOffset(LocalDate.now().minusDays(context.getMaxLookbackPeriod()));
      currentState.setLastOffset(scanner.getOffset());
    } else {
      scanner.setOffset(currentState.getLastOffset());
    }
    LOG.debug("Hive query data offset: {}", currentState.getLastOffset());
  }

  synchronized QueryDataFileScanner.HiveHookEventWithFileInfo getNext(HivePollerState currentState) throws Exception {
    QueryDataFileScanner.HiveHookEventWithFileInfo event = scanner.getNext();
    // Copied even when the event is null, so the state records files read to their end.
    currentState.setLastOffset(scanner.getOffset());
    return event;
  }

  boolean fetchNewFiles() throws Exception {
    return scanner.fetchNewFiles();
  }

  synchronized void close() throws IOException {
    scanner.close();
  }
}
