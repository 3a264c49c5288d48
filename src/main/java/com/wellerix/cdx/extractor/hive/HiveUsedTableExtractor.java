/*
 * Extracts only the databases and tables listed in a local file read through LocalFileTableReader,
 * with no wait backoff and no saved hash state. The exporter and the metastore client are closed
 * after each run, even when loading or extraction fails.
 */
package com.wellerix.cdx.extractor.hive;

import com.wellerix.cdx.extractor.util.LocalFileTableReader;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveUsedTableExtractor  extends AbstractHiveExtractor {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractHiveExtractor.class);

  public HiveUsedTableExtractor(HiveExtractorContext hiveExtractorContext) {
    super(hiveExtractorContext);
  }

  @Override
  @VisibleForTesting
  void run(HiveMetaStoreClient metastore) {
    try {
      this.metastore = metastore;
      Instant extractionTime = Instant.now();
      LocalFileTableReader usedDbTablesReader =
              new LocalFileTableReader(context.getOptions());
      usedDbTablesReader.load();
      extractDatabases(usedDbTablesReader.getDbMap(), extractionTime);
      // Reached only when extraction succeeds; on an exception the loaded data is not cleared
      // here.
      usedDbTablesReader.clearLoaded();
    } catch (Exception ex) {
      LOG.error("Hive extractor Internal error. ", ex);
    } finally {
      context.getExporter().close(context.getOptions().getExporterShutdownSeconds(), TimeUnit.SECONDS);
      if (this.metastore != null) {
        this.metastore.close();
        this.metastore = null;
      }
    }
  }
}
