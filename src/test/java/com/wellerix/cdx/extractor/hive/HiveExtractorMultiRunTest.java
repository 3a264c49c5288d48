/*
 * Runs one HiveExtractor several times against a mocked metastore client and checks what the
 * mocked exporter receives across runs. Each test stubs one database and its tables, calls run,
 * changes the stubbed table metadata, and runs again. Sends to the exporter add up across runs, so
 * each verify count is a running total, and the captor holds the sent entities in send order.
 */
package com.wellerix.cdx.extractor.hive;

import static com.wellerix.cdx.extractor.hive.HiveExtractorTestHelper.generateSD;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.model.hive.HTable;
import com.wellerix.cdx.extractor.model.hive.HView;
import com.wellerix.cdx.extractor.model.hive.NamedColumnSet;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Table;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class HiveExtractorMultiRunTest extends HiveExtractorTestBase {

  private HiveExtractor extractor;

  @Before
  public void setUp() throws IOException {
    // A fresh id generator and service per test; the state store, options and exporter come from
    // the base class.
    hiveIdGenerator = new HiveIdGenerator();
    service = createTestService(ServiceType.HIVE);
    // The same extractor serves every run in a test, which is what lets a later run react to what
    // an earlier one saw.
    extractor = new HiveExtractor(new HiveExtractorContext(
        null, service, stateStore, options, hiveIdGenerator, new HiveCounters(),
        cdxExporter));
  }

  @Test
  public void testTableExtraction() throws Exception {
    when(metastore.getAllDatabases()).thenReturn(
        ImmutableList.of("default"));
    when(metastore.getDatabase("default")).thenReturn(
        new Database("default", "default database",
            "hdfs://test:8020/user/test", null));

    when(metastore.getAllTables("default")).thenReturn(
        ImmutableList.of("table1"));

    when(metastore.getTable("default", "table1")).thenReturn(
        new Table("table1", "default", "navigator", 123, 456, 1,
            generateSD("test"), Collections.<FieldSchema> emptyList(), null,
            null, null, TableType.MANAGED_TABLE.name()));
    // First run sees table1 as a managed table.
    extractor.run(metastore);
    // Simulate a change in the Table's metadata : convert it into a view
    when(metastore.getTable("default", "table1")).thenReturn(
        new Table("table1", "default", "navigator", 123, 456, 1,
            generateSD("view"), null, null,
            "Select testCol1, testCol2 from table2 where testCol1=1234", null,
            TableType.VIRTUAL_VIEW.name()));

    // The view's query text names table2, so table2 is stubbed as well, even though getAllTables
    // still lists only table1.
    when(metastore.getTable("default", "table2")).thenReturn(
        new Table("table2", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("test"), Collections
                .<FieldSchema> emptyList(), null, null, null,
            TableType.MANAGED_TABLE.name()));

    extractor.run(metastore);

    // Six sends in total over both runs.
    verify(cdxExporter, times(6)).send(captor.capture());
    // Filtering keeps send order, so index 0 is table1 as first exported and index 1 is the view
    // from the second run.
    List<NamedColumnSet> tableOrViews = getExported(NamedColumnSet.class);
    HTable table = (HTable) tableOrViews.get(0);
    HView view = (HView) tableOrViews.get(1);

    assertEquals(EntityType.TABLE, table.getEntityType());
    assertEquals(EntityType.VIEW, view.getEntityType());

    // Column names come from generateSD, which is given "test" for the table and "view" for the
    // view.
    assertEquals("testCol1", table.getColumns().get(0).getName());
    assertEquals("testCol2", table.getColumns().get(1).getName());
    assertEquals("viewCol1", view.getColumns().get(0).getName());
    assertEquals("viewCol2", view.getColumns().get(1).getName());
  }

  @Test
  public void testTableParameters() throws Exception {
    when(metastore.getAllDatabases()).thenReturn(
        ImmutableList.of("default"));
    when(metastore.getDatabase("default")).thenReturn(
        new Database("default", "default database",
            "hdfs://test:8020/user/test", null));
    Table table = new Table("table1", "default", "navigator", 123, 456, 1,
        generateSD("test"), Collections.<FieldSchema> emptyList(), null,
        null, null, TableType.MANAGED_TABLE.name());
    when(metastore.getAllTables("default")).thenReturn(
        ImmutableList.of("table1"));
    // The same Table object is stubbed on every run and then mutated, so each run reads its
    // current parameters.
    when(metastore.getTable("default", "table1")).thenReturn(table);
    extractor.run(metastore);

    table.setParameters(ImmutableMap.of("paramKey1", "paramValue1"));

    when(metastore.getTable("default", "table1")).thenReturn(table);

    extractor.run(metastore);

    // Two runs bring the running total to six sends.
    verify(cdxExporter, times(6 )).send(captor.capture());
    List<NamedColumnSet> tables = getExported(NamedColumnSet.class);
    // The last NamedColumnSet captured is the table as sent by the latest run.
    HTable hTable = (HTable) tables.get(tables.size() - 1);
    // With only an ordinary parameter, the last-modified fields stay null and the parameter passes
    // through as a technical property.
    assertEquals(null, hTable.getLastModified());
    assertEquals(null, hTable.getLastModifiedBy());
    assertEquals(ImmutableMap.of("paramKey1", "paramValue1"),
        hTable.getTechnicalProperties());

    // Replacing the map drops paramKey1; the last_modified keys are expected to move into
    // dedicated fields rather than stay among technical properties.
    table.setParameters(ImmutableMap.of("last_modified_time", "1",
        "last_modified_by", "root", "paramKey2", "paramValue2"));

    when(metastore.getTable("default", "table1")).thenReturn(table);

    extractor.run(metastore);

    // The third run adds three more sends, for nine in total.
    verify(cdxExporter, times(9)).send(captor.capture());
    tables = getExported(NamedColumnSet.class);
    hTable = (HTable) tables.get(tables.size() - 1);
    // The stored "1" is read as seconds: 1 s becomes an Instant of 1000 ms.
    assertEquals(new Instant(1000L), hTable.getLastModified());
    assertEquals("root", hTable.getLastModifiedBy());
    assertEquals(ImmutableMap.of("paramKey2", "paramValue2"),
        hTable.getTechnicalProperties());
  }
}
