/*
 * Tests LocalFileSystemRecordStore's expiry with the Joda clock fixed at 23:30 today, and checks
 * that JsonWriter reports a failure on close. The first test plants a file older than both the
 * lookback and the discard retention, then runs one export. The second test writes to /dev/full.
 */
package com.wellerix.cdx.client.impl.bulk.store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cdx.client.ExporterConfig;
import com.wellerix.cdx.client.impl.bulk.store.writer.JsonWriter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local record store's files: expiry into the discard area, its cleanup, and the writer.
 */
public class RecordStoreTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void testExpiredFileDiscardedAndDeletedAtHour23() throws Exception {
    Properties props = new Properties();
    props.put("data.dir", tmp.getRoot().getPath());
    ExporterConfig config = new ExporterConfig(props);
    config.setCmId("cm1");
    config.setDiscardDirectoryRoot(new File(tmp.getRoot(), "discard"));
    // Lookback of 1 day, retention of 2: a file 3 days old is past both, so it is moved to discard
    // and then deleted there.
    config.setMaxLookbackPeriod(TimeUnit.DAYS.toMillis(1));
    config.setMaxRetentionPeriodForDiscardedFiles(TimeUnit.DAYS.toMillis(2));
    // Hour 23 is when discarded files are cleared, per the test name.
    long at23 = new DateTime().withTime(23, 30, 0, 0).getMillis();
    File expired = new File(config.getStorageDirectory(), "stream-clusters-cm1-1");
    FileUtils.writeStringToFile(expired, "[1]", StandardCharsets.UTF_8);
    expired.setLastModified(at23 - TimeUnit.DAYS.toMillis(3));

    // The fixed clock is reset in finally so later tests see real time.
    DateTimeUtils.setCurrentMillisFixed(at23);
    try {
      new LocalFileSystemRecordStore<Integer>("stream", config, new ReentrantLock()).export();
    } finally {
      DateTimeUtils.setCurrentMillisSystem();
    }
    // Moved into discard/<storage folder>/, then deleted there as older than the retention.
    assertFalse(expired.exists());
    // The discard folder existing shows the move took place before the delete.
    assertTrue(new File(tmp.getRoot(), "discard/export").isDirectory());
    assertFalse(new File(tmp.getRoot(), "discard/export/stream-clusters-cm1-1").exists());
  }

  /**
   * Any RuntimeException passes; the failure has to come from close.
   */
  @Test(expected = RuntimeException.class)
  public void testWriterCloseFailureThrown() {
    // Writes to /dev/full fail with "no space left"; the buffered "[]" is flushed only on close.
    new JsonWriter<String>(new ObjectMapper(), new File("/dev/full"), CompressionType.NONE).close();
  }
}
