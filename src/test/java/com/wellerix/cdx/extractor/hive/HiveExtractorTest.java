/*
 * Unit tests run HiveExtractor and HiveUsedTableExtractor against a mocked Hive metastore and
 * check what they hand to cdxExporter. setUp stubs two databases, with six tables and views in
 * default and one table in filteredDb, all reachable through getAllDatabases, getAllTables and
 * getTable. Each test runs an extractor, verifies the number of send calls while capturing their
 * arguments, and reads the captured objects back by type through getExported. Many assertions
 * index into the exported lists, so they depend on the extractor emitting objects in the order the
 * metastore lists them. The used-table tests first record (database, table) pairs with a
 * LocalFileTableWriter.
 */
package com.wellerix.cdx.extractor.hive;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.model.hive.HColumn;
import com.wellerix.cdx.extractor.model.hive.HDatabase;
import com.wellerix.cdx.extractor.model.hive.HPartition;
import com.wellerix.cdx.extractor.model.hive.HPartitionBatch;
import com.wellerix.cdx.extractor.model.hive.HTable;
import com.wellerix.cdx.extractor.model.hive.HView;
import com.wellerix.cdx.extractor.model.hive.NamedColumnSet;
import com.wellerix.cdx.extractor.util.LocalFileTableWriter;
import com.wellerix.cdx.extractor.util.TableWriter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Unit tests for HiveExtractor.
 */
@RunWith(MockitoJUnitRunner.class)
public class HiveExtractorTest extends HiveExtractorTestBase {

  /**
   * Counts derived in setUp from the stubbed name lists; tests use them as offsets into the
   * exported table list instead of hard-coded positions.
   */
  private int numDatabases;
  private int numFilteredDatabases;
  private int totalNumTablesAndViewsInAllDbs;
  private int numFilteredTablesAndViewsInAllDbs;
  private int numUnfilteredTablesInDefaultDb;
  private int numUnfilteredViewsInDefaultDb;
  private int numUnfilteredTablesAndViewsInDefaultDb;
  private int numFilteredTablesInDefaultDb;
  private int numFilteredViewsInDefaultDb;
  private int numFilteredTablesAndViewsInDefaultDb;

  /**
   * Runs the full extractor over every database the mocked metastore lists. Each call builds a new
   * context and HiveCounters but shares the test's service, stateStore, options, hiveIdGenerator
   * and cdxExporter, so the sends land on the exporter the tests verify.
   */
  private void extractDatabases() throws IOException, TException {
    HiveExtractor extractor = new HiveExtractor(new HiveExtractorContext(null,
        service, stateStore, options, hiveIdGenerator, new HiveCounters(), cdxExporter));
    extractor.run(metastore);
  }

  /**
   * Same wiring as extractDatabases but with HiveUsedTableExtractor; when no pairs are recorded it
   * sends nothing (testNoUsedDbExtraction).
   */
  private void extractUsedDatabases() throws IOException, TException {
    HiveUsedTableExtractor extractor = new HiveUsedTableExtractor(
        new HiveExtractorContext(null, service, stateStore, options,
            hiveIdGenerator, new HiveCounters(), cdxExporter));
    extractor.run(metastore);
  }

  @Before
  public void setUp() throws TException {
    // A real generator, not a mock, so tests can recompute expected ids from the same inputs and
    // compare them with the exported ones.
    hiveIdGenerator = new HiveIdGenerator();

    Mockito.when(options.isNavigatorEnabled()).thenReturn(true);
    Mockito.when(options.getExtractorPollPeriodSecs()).thenReturn(1800);
    Mockito.when(options.getExtractorHiveMaxWait()).thenReturn(2520);
    // testPartitionPaging builds exactly one more partition name than this size, which splits the
    // names into one full batch and one single-name batch.
    Mockito.when(options.getExtractorHivePartBatchSize()).thenReturn(PART_BATCH_SIZE);

    // setup properties to exclude
    Mockito.when(options.getHiveTableAndViewPropertiesToExclude())
        .thenReturn(CdhExtractorOptions.HIVE_DEFAULT_PROPS_TO_EXCLUDE);

    // Generate some databases
    ImmutableList<String> databases = ImmutableList.of("default", "filteredDb");
    numDatabases = databases.size();
    numFilteredDatabases = 1;
    // default is listed first, so testDbExtraction reads it at index 0 and filteredDb at index 1.
    Mockito.when(metastore.getAllDatabases()).thenReturn(databases);
    // Thrift Database arguments are name, description, locationUri and parameters;
    // testDbExtraction checks that each one is carried into HDatabase.
    Mockito.when(metastore.getDatabase("default")).thenReturn(
        new Database("default", "default database", "hdfs://test:8020/user/test",
            ImmutableMap.of("param1", "paramValue")));
    Mockito.when(metastore.getDatabase("filteredDb")).thenReturn(
        new Database("filteredDb", "filtered database", "hdfs://test:8020/user/test",
            ImmutableMap.of("param1", "paramValue")));

    // Generate some tables and views in default database
    List<FieldSchema> partKeys = Lists.newArrayList();
    // Single partition key shared by every managed table below; it is exported as the third column
    // after the descriptor's two columns, and partition names are rendered as col3=<value>.
    partKeys.add(new FieldSchema("col3", "int", null));

    List<String> filteredTables = ImmutableList.of("filteredTable");
    List<String> filteredViews = ImmutableList.of("filteredView");
    List<String> unfilteredTables = ImmutableList.of("testTable", "testTableWithParameters");
    List<String> unfilteredViews = ImmutableList.of("testView", "testViewWithParameters");
    // Get number of tables and views
    List<String> tablesAndViewsInDefaultDb = Lists.newArrayList();
    // The add order fixes the export positions: testTable 0, testTableWithParameters 1, testView
    // 2, testViewWithParameters 3, filteredTable 4, filteredView 5, then filteredByDbTable 6 from
    // the second database.
    tablesAndViewsInDefaultDb.addAll(unfilteredTables);
    tablesAndViewsInDefaultDb.addAll(unfilteredViews);
    tablesAndViewsInDefaultDb.addAll(filteredTables);
    tablesAndViewsInDefaultDb.addAll(filteredViews);
    ImmutableList<String> tablesInFilteredDb = ImmutableList.of("filteredByDbTable");
    totalNumTablesAndViewsInAllDbs = tablesAndViewsInDefaultDb.size() + tablesInFilteredDb.size();
    numFilteredTablesAndViewsInAllDbs = filteredTables.size() + filteredViews.size() + tablesInFilteredDb.size();
    numUnfilteredTablesInDefaultDb = unfilteredTables.size();
    numUnfilteredViewsInDefaultDb = unfilteredViews.size();
    // 2 tables + 2 views = 4, the first index after the unfiltered entries, where filteredTable
    // sits.
    numUnfilteredTablesAndViewsInDefaultDb = numUnfilteredTablesInDefaultDb + numUnfilteredViewsInDefaultDb;
    numFilteredTablesInDefaultDb = filteredTables.size();
    numFilteredViewsInDefaultDb = filteredViews.size();
    // 1 + 1 = 2; added to the unfiltered count it gives index 6, the position of
    // filteredByDbTable.
    numFilteredTablesAndViewsInDefaultDb = numFilteredTablesInDefaultDb + numFilteredViewsInDefaultDb;

    // Only the two ...WithParameters entries get this map. last_modified_time is in seconds, so
    // "1" is exported as Instant(1000). Of the four keys, only paramKey remains in the technical
    // properties.
    Map<String, String> parameters = ImmutableMap.of(
        "last_modified_time", "1",
        "last_modified_by", "root",
        "paramKey", "paramValue",
        "numPartitions", "2");

    Mockito.when(metastore.getAllTables("default")).
        thenReturn(tablesAndViewsInDefaultDb);

    // Thrift Table argument order: tableName, dbName, owner, createTime, lastAccessTime,
    // retention, sd, partitionKeys, parameters, viewOriginalText, viewExpandedText, tableType. The
    // owner is checked through getOwner.
    Mockito.when(metastore.getTable("default", "testTable")).thenReturn(
        new Table("testTable", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("test"),
            partKeys, null, null, null, TableType.MANAGED_TABLE.name()));

    Mockito.when(metastore.getTable("default", "testTableWithParameters")).thenReturn(
        new Table("testTableWithAttr", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("test"),
            partKeys, parameters, null, null, TableType.MANAGED_TABLE.name()));

    Mockito.when(metastore.getTable("default", "filteredTable")).thenReturn(
        new Table("filteredTable", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("filtered"),
            partKeys, null, null, null, TableType.MANAGED_TABLE.name()));

    // Views get no partition keys and carry their SQL as viewOriginalText, which is what
    // getQueryText returns and what the masking tests rewrite. Their columns come only from the
    // descriptor, so they have two columns rather than three.
    Mockito.when(metastore.getTable("default", "testView")).thenReturn(
        new Table("testView", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("view"),
            null, null, "Select testCol1, testCol2 from testTable where testCol1=1234",
            null, TableType.VIRTUAL_VIEW.name()));

    Mockito.when(metastore.getTable("default", "testViewWithParameters")).thenReturn(
        new Table("testViewWithParameters", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("view"),
            null, parameters, "Select testCol1, testCol2 from testTable where testCol1=1234",
            null, TableType.VIRTUAL_VIEW.name()));

    Mockito.when(metastore.getTable("default", "filteredView")).thenReturn(
        new Table("filteredView", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("filteredView"),
            null, null, "Select filteredCol1, filteredCol2 from filteredTable",
            null, TableType.VIRTUAL_VIEW.name()));

    // Generate some tables in filteredDb
    Mockito.when(metastore.getAllTables("filteredDb")).
        thenReturn(tablesInFilteredDb);
    // extractDatabases still exports this table; testTableExtraction expects it last, linked to
    // filteredDb's id.
    Mockito.when(metastore.getTable("filteredDb", "filteredByDbTable")).thenReturn(
        new Table("filteredByDbTable", "filteredDb", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("fTable"),
            partKeys, null, null, null, TableType.MANAGED_TABLE.name()));
  }

  @After
  public void resetMocks() {
    // Clears recorded sends on cdxExporter so calls from one test cannot add to the times(n)
    // counts another test verifies.
    Mockito.reset(cdxExporter);
  }

  @Test
  public void testDbExtraction() throws TException, IOException {
    extractDatabases();

    // Ten sends for this fixture; the stubbed partitions in testPartitionPaging add two batches to
    // reach twelve.
    Mockito.verify(cdxExporter, Mockito.times(10))
        .send(captor.capture());

    // Captured HDatabase objects in send order, which the index lookups below rely on.
    List<HDatabase> allDatabases = getExported(HDatabase.class);
    HDatabase defaultDB = allDatabases.get(0);
    // The expected id comes from the same generator with the same service and name, so this checks
    // that the extractor derives the id from exactly those two inputs.
    Assert.assertEquals(hiveIdGenerator.generateDbIdentity(service, "default"), defaultDB.getCdxId());
    Assert.assertEquals(service.getCdxId(), defaultDB.getSourceId());
    Assert.assertEquals("default", defaultDB.getName());
    Assert.assertEquals("default database", defaultDB.getDescription());
    Assert.assertEquals("hdfs://test:8020/user/test", defaultDB.getFileSystemPath());
    Assert.assertEquals(ImmutableMap.of("param1", "paramValue"), defaultDB.getParams());

    HDatabase filteredDB = allDatabases.get(1);
    Assert.assertEquals(hiveIdGenerator.generateDbIdentity(service, "filteredDb"), filteredDB.getCdxId());
  }

  @Test
  public void testNoUsedDbExtraction() throws TException, IOException {
    // Nothing should ever by sent.
    extractUsedDatabases();
    // Inside never(), captor.capture() acts only as an argument matcher; with zero calls nothing
    // is captured.
    Mockito.verify(cdxExporter, Mockito.never()).send(captor.capture());
  }

  @Test
  public void testUsedDbExtraction() throws TException, IOException {
    // Records three pairs across both databases, so both databases must be exported even though
    // only three of the seven tables are named.
    TableWriter usedDbTablesWriter = new LocalFileTableWriter(options, "foo");
    usedDbTablesWriter.addTable("default", "testTable");
    usedDbTablesWriter.addTable("filteredDb", "filteredByDbTable");
    usedDbTablesWriter.addTable("default", "filteredTable");
    usedDbTablesWriter.rollover();

    extractUsedDatabases();
    // Six sends for three recorded tables in two databases, against five in
    // testUsedTableExtraction for two tables.
    Mockito.verify(cdxExporter, Mockito.times(6)).send(captor.capture());
    List<HDatabase> allDatabases = getExported(HDatabase.class);
    // Two databases, although default appears in two of the recorded pairs, so each database is
    // exported once.
    Assert.assertEquals(allDatabases.size(), 2);
    // Database export order is not asserted here, so the loop matches on the name.
    for (HDatabase db : allDatabases) {
      if (db.getName().equals("default")) {
        Assert.assertEquals("default database", db.getDescription());
        Assert.assertEquals("hdfs://test:8020/user/test", db.getFileSystemPath());
        Assert.assertEquals(ImmutableMap.of("param1", "paramValue"), db.getParams());
      } else {
        Assert.assertEquals("filteredDb", db.getName());
      }
    }
  }

  @Test
  public void testUsedTableExtraction() throws IOException, TException {
    TableWriter usedDbTablesWriter = new LocalFileTableWriter(options, "foo");
    usedDbTablesWriter.addTable("default", "testTable");
    usedDbTablesWriter.addTable("filteredDb", "filteredByDbTable");
    usedDbTablesWriter.rollover();

    extractUsedDatabases();
    // 3 + 2 = 5 sends for two recorded tables spread over two databases.
    Mockito.verify(cdxExporter, Mockito.times(3 + 2)).send(captor.capture());
    List<HDatabase> allDatabases = getExported(HDatabase.class);
    List<NamedColumnSet> allTables = getExported(NamedColumnSet.class);
    // Only the two recorded tables are exported, out of the seven the metastore stubs.
    Assert.assertEquals(allTables.size(), 2);

    for (NamedColumnSet ns : allTables) {
      // Both recorded names are managed tables, so every entry casts to HTable.
      HTable testTable = (HTable) ns;
      if (testTable.getName().equals("testTable")) {
        Assert.assertEquals(hiveIdGenerator.generateTableIdentity(service.getCdxId(), "default", "testTable"),
            testTable.getCdxId());
        Assert.assertEquals(service.getCdxId(), testTable.getSourceId());

        // These storage values come from HiveExtractorTestHelper.generateSD("test"), not from the
        // Table arguments in setUp.
        Assert.assertEquals("hdfs://hostname:8020/table_loc", testTable.getFileSystemPath());
        Assert.assertEquals("if", testTable.getInputFormat());
        Assert.assertEquals("of", testTable.getOutputFormat());
        Assert.assertEquals(Boolean.valueOf(true), testTable.isCompressed());
        // Partition columns come from partKeys; the clustering and sort columns come from the
        // storage descriptor.
        Assert.assertEquals(ImmutableList.of("col3"), testTable.getPartColNames());
        Assert.assertEquals(ImmutableList.of("testCol1"), testTable.getClusteredByColNames());
        Assert.assertEquals(ImmutableList.of("testCol1"), testTable.getSortByColNames());
        Assert.assertEquals("serdeName", testTable.getSerdeName());
        Assert.assertEquals("serdeLib", testTable.getSerdeLibName());
        Assert.assertEquals("navigator", testTable.getOwner());

        List<HColumn> testColumns = testTable.getColumns();
        // Two data columns from the descriptor, plus the partition column col3 appended last,
        // gives 3.
        Assert.assertEquals(3L, testColumns.size());
        HColumn hCol = testColumns.get(0);
        Assert.assertEquals("testCol1", hCol.getName());
        Assert.assertEquals("int", hCol.getDataType());
        Assert.assertEquals("col_comment", hCol.getDescription());
        Assert.assertEquals(service.getCdxId(), hCol.getSourceId());
        Assert.assertEquals(hiveIdGenerator.
            generateColumnIdentity(service.getCdxId(),
                "default", "testTable", "testCol1"), hCol.getCdxId());

        hCol = testColumns.get(1);
        Assert.assertEquals("testCol2", hCol.getName());
        Assert.assertEquals("string", hCol.getDataType());
        Assert.assertEquals(null, hCol.getDescription());
        Assert.assertEquals(service.getCdxId(), hCol.getSourceId());
        Assert.assertEquals(hiveIdGenerator.
            generateColumnIdentity(service.getCdxId(),
                "default", "testTable", "testCol2"), hCol.getCdxId());

        hCol = testColumns.get(2);
        Assert.assertEquals("col3", hCol.getName());

      } else {
        Assert.assertEquals(hiveIdGenerator.
            generateTableIdentity(service.getCdxId(), "filteredDb", "filteredByDbTable"), testTable.getCdxId());
      }
    }
  }

  @Test
  public void testTableExtraction() throws IOException, TException {
    extractDatabases();

    Mockito.verify(cdxExporter, Mockito.times(10))
        .send(captor.capture());

    List<HDatabase> allDbs = getExported(HDatabase.class);
    // 2 - 1 - 1 = 0 selects default and 2 - 1 = 1 selects filteredDb, following the
    // getAllDatabases order.
    HDatabase defaultDb = allDbs.get(numDatabases - numFilteredDatabases - 1);
    HDatabase filtered = allDbs.get(numDatabases - 1);

    // NamedColumnSet covers both HTable and HView, so views share one index space with tables.
    List<NamedColumnSet> allTables = getExported(NamedColumnSet.class);
    for (NamedColumnSet tbl : allTables) {
      // Every entry must point at its own database's id; only filteredByDbTable belongs to
      // filteredDb.
      if (tbl.getName().equals("filteredByDbTable")) {
        Assert.assertEquals(filtered.getCdxId(), tbl.getDatabaseId());
      } else {
        Assert.assertEquals(defaultDb.getCdxId(), tbl.getDatabaseId());
      }
    }

    // Index 0 is testTable because getAllTables("default") lists it first.
    HTable testTable = (HTable) allTables.get(0);

    Assert.assertEquals(hiveIdGenerator.generateTableIdentity(service.getCdxId(), "default", "testTable"), testTable.getCdxId());
    Assert.assertEquals(service.getCdxId(), testTable.getSourceId());

    Assert.assertEquals("hdfs://hostname:8020/table_loc", testTable.getFileSystemPath());
    Assert.assertEquals("if", testTable.getInputFormat());
    Assert.assertEquals("of", testTable.getOutputFormat());
    Assert.assertEquals(Boolean.valueOf(true), testTable.isCompressed());
    Assert.assertEquals(ImmutableList.of("col3"), testTable.getPartColNames());
    Assert.assertEquals(ImmutableList.of("testCol1"), testTable.getClusteredByColNames());
    Assert.assertEquals(ImmutableList.of("testCol1"), testTable.getSortByColNames());
    Assert.assertEquals("serdeName", testTable.getSerdeName());
    Assert.assertEquals("serdeLib", testTable.getSerdeLibName());
    Assert.assertEquals("navigator", testTable.getOwner());

    List<HColumn> testColumns = testTable.getColumns();
    Assert.assertEquals(3L, testColumns.size());
    HColumn hCol = testColumns.get(0);
    Assert.assertEquals("testCol1", hCol.getName());
    Assert.assertEquals("int", hCol.getDataType());
    Assert.assertEquals("col_comment", hCol.getDescription());
    Assert.assertEquals(service.getCdxId(), hCol.getSourceId());
    Assert.assertEquals(hiveIdGenerator.
        generateColumnIdentity(service.getCdxId(),
            "default", "testTable", "testCol1"), hCol.getCdxId());

    hCol = testColumns.get(1);
    Assert.assertEquals("testCol2", hCol.getName());
    Assert.assertEquals("string", hCol.getDataType());
    Assert.assertEquals(null, hCol.getDescription());
    Assert.assertEquals(service.getCdxId(), hCol.getSourceId());
    Assert.assertEquals(hiveIdGenerator.
        generateColumnIdentity(service.getCdxId(),
            "default", "testTable", "testCol2"), hCol.getCdxId());

    hCol = testColumns.get(2);
    Assert.assertEquals("col3", hCol.getName());

    HTable testTableWithProperties = (HTable) allTables.get(1);
    // last_modified_time "1" in seconds becomes 1000 ms.
    Assert.assertEquals(new Instant(1000), testTableWithProperties.getLastModified());
    Assert.assertEquals("root", testTableWithProperties.getLastModifiedBy());
    // last_modified_time, last_modified_by and numPartitions are absent from the technical
    // properties; only paramKey is left.
    Assert.assertEquals(ImmutableMap.of("paramKey", "paramValue"), testTableWithProperties.getTechnicalProperties());

    // Index 4 = 2 tables + 2 views; filteredTable follows every unfiltered entry in the
    // getAllTables order.
    HTable filteredTable1 = (HTable) allTables.get(numUnfilteredTablesAndViewsInDefaultDb);
    Assert.assertEquals(hiveIdGenerator.generateTableIdentity(service.getCdxId(),
        "default", "filteredTable"), filteredTable1.getCdxId());
    // 4 + 2 = 6: past filteredTable and filteredView, this is the first entry from filteredDb.
    HTable filteredTable2 = (HTable) allTables.get(numUnfilteredTablesAndViewsInDefaultDb + numFilteredTablesAndViewsInDefaultDb);
    Assert.assertEquals(hiveIdGenerator.generateTableIdentity(service.getCdxId(), "filteredDb", "filteredByDbTable"), filteredTable2.getCdxId());
  }

  @Test
  public void testViewExtraction() throws TException, IOException {
    extractDatabases();

    Mockito.verify(cdxExporter, Mockito.times(10)).send(captor.capture());
    List<NamedColumnSet> allTables = getExported(NamedColumnSet.class);
    // Index 2: views follow the two unfiltered tables.
    HView view = (HView) allTables.get(numUnfilteredTablesInDefaultDb);
    Assert.assertEquals(hiveIdGenerator.generateTableIdentity(service.getCdxId(), "default", "testView"),
        view.getCdxId());
    Assert.assertEquals(service.getCdxId(), view.getSourceId());

    Assert.assertEquals("Select testCol1, testCol2 from testTable where testCol1=1234",
        view.getQueryText());

    List<HColumn> viewColumns = view.getColumns();
    // Two columns: the view has no partition keys, so nothing is appended to the descriptor's two
    // columns.
    Assert.assertEquals(2L, viewColumns.size());
    HColumn hCol = viewColumns.get(0);
    Assert.assertEquals("viewCol1", hCol.getName());
    Assert.assertEquals("int", hCol.getDataType());
    Assert.assertEquals("col_comment", hCol.getDescription());
    Assert.assertEquals(service.getCdxId(), hCol.getSourceId());
    Assert.assertEquals(hiveIdGenerator.
        generateColumnIdentity(service.getCdxId(),
            "default", "testView", "viewCol1"), hCol.getCdxId());

    hCol = viewColumns.get(1);
    Assert.assertEquals("viewCol2", hCol.getName());
    Assert.assertEquals("string", hCol.getDataType());
    Assert.assertEquals(null, hCol.getDescription());
    Assert.assertEquals(service.getCdxId(), hCol.getSourceId());
    Assert.assertEquals(hiveIdGenerator.
        generateColumnIdentity(service.getCdxId(),
            "default", "testView", "viewCol2"), hCol.getCdxId());

    // Index 3, right after testView.
    HView viewWithProperties = (HView) allTables.get(numUnfilteredTablesInDefaultDb + 1);
    Assert.assertEquals(new Instant(1000), viewWithProperties.getLastModified());
    Assert.assertEquals("root", viewWithProperties.getLastModifiedBy());
    Assert.assertEquals(ImmutableMap.of("paramKey", "paramValue"), viewWithProperties.getTechnicalProperties());

    // 4 + 1 = 5: filteredView comes right after filteredTable.
    HView filteredView = (HView) allTables.
        get(numUnfilteredTablesAndViewsInDefaultDb + numFilteredTablesInDefaultDb);
    Assert.assertEquals(hiveIdGenerator.generateTableIdentity(service.getCdxId(), "default", "filteredView"),
        filteredView.getCdxId());
  }

  @Test
  public void testInstantiation() {
    HiveExtractorShim shim = new HiveExtractorShim(new HiveExtractorContext(null,
        service, stateStore, options, hiveIdGenerator, new HiveCounters(), cdxExporter));
    // With the options stubbed in setUp, the shim returns HiveUsedTableExtractor.
    Runnable extractor = shim.createExtractor();
    Assert.assertTrue(extractor instanceof HiveUsedTableExtractor);
  }

  @Test
  public void testPartitionPaging() throws Exception {
    List<String> b1Names = Lists.newArrayList();
    List<Partition> b1Parts = Lists.newArrayList();
    // Exactly PART_BATCH_SIZE names for the first batch; each Partition has one value for the
    // single key col3, plus its own descriptor and parameters.
    for (int i = 0; i < PART_BATCH_SIZE; i++) {
      String name = "b1_" + i;
      b1Names.add(name);
      b1Parts.add(new Partition(Arrays.asList(name), "default", "testTable", 1, 2,
          HiveExtractorTestHelper.generateSD("test_part_" + i), ImmutableMap.of("p1", "v" + i)));
    }
    // One extra name overflows the first batch and forces a second getPartitionsByNames call.
    List<String> b2Names = Arrays.asList("b2");
    List<Partition> b2Parts = Arrays.asList(new Partition(Arrays.asList("b2"), "default", "testTable", 1, 2,
        HiveExtractorTestHelper.generateSD("test_part_2_1"), ImmutableMap.of("p1", "v1")));

    List<String> names = Lists.newArrayList();
    names.addAll(b1Names);
    names.addAll(b2Names);

    // The stub matches only a max-parts argument of (short) -1. A different limit would get the
    // mock's default instead of these names.
    Mockito.when(metastore.listPartitionNames(
        Matchers.eq("default"), Matchers.eq("testTable"), Matchers.eq((short) -1))).
        thenReturn(names);
    // Each stub matches one exact name list, so the extractor must split the names into the b1
    // list and then [b2], in order; any other split gets the mock's default result.
    Mockito.when(metastore.getPartitionsByNames(
        Matchers.eq("default"), Matchers.eq("testTable"),
        Matchers.eq(b1Names))).thenReturn(b1Parts);
    Mockito.when(metastore.getPartitionsByNames(
        Matchers.eq("default"), Matchers.eq("testTable"),
        Matchers.eq(b2Names))).thenReturn(b2Parts);

    extractDatabases();

    // Two calls: PART_BATCH_SIZE + 1 names at PART_BATCH_SIZE per call.
    Mockito.verify(metastore, Mockito.times(2))
        .getPartitionsByNames(Matchers.anyString(), Matchers.anyString(),
            Matchers.anyListOf(String.class));
    // The ten sends of the base fixture plus one per partition batch.
    Mockito.verify(cdxExporter, Mockito.times(12))
        .send(captor.capture());
    List<HPartitionBatch> partitionBatches = getExported(HPartitionBatch.class);

    HPartition firstPartition =
        partitionBatches.get(0).getPartitions().get(0);
    // The partition name joins the key col3 with its value b1_0.
    Assert.assertTrue("col3=b1_0".equals(firstPartition.getName()));

    // PART_BATCH_SIZE + 1 partitions in total. Each batch reports that overall total as
    // getTotalPartitions, not its own size.
    int partCount = partitionBatches.get(0).getBatchSize() + partitionBatches.get(1).getBatchSize();
    Assert.assertEquals(names.size(), partCount);
    Assert.assertEquals(names.size(), partitionBatches.get(0).getTotalPartitions());
    Assert.assertEquals(names.size(), partitionBatches.get(1).getTotalPartitions());
  }

  @Test
  public void testMaskPIIColumn() throws Exception {
    Mockito.when(options.isPiiMaskingEnabled()).thenReturn(true);
    // The pattern matches only 1234 in testView's query text, and the match is replaced by eight X
    // characters.
    Mockito.when(options.getPiiMaskingRegex()).thenReturn(
      Pattern.compile("[0-9]{4}"));

    extractDatabases();
    Mockito.verify(cdxExporter, Mockito.times(10))
        .send(captor.capture());
    List<NamedColumnSet> allTables = getExported(NamedColumnSet.class);
    // Index 2 is testView, whose query text contains the number.
    HView view = (HView) allTables.get(numUnfilteredTablesInDefaultDb);
    // Make sure that  "Select testCol1, testCol2 from testTable where testCol1=1234" is masked.
    Assert.assertEquals("Select testCol1, testCol2 from testTable where testCol1=XXXXXXXX", view.getQueryText());
  }

  @Test
  public void testMaskPIITable() throws Exception {
    Mockito.when(options.isPiiMaskingEnabled()).thenReturn(true);
    // The pattern matches the table name in testView's query but not testCol1 or testCol2. The
    // nine-character match still becomes eight X characters, so the mask length does not follow
    // the match length.
    Mockito.when(options.getPiiMaskingRegex()).thenReturn(
            Pattern.compile("testTable"));

    extractDatabases();
    Mockito.verify(cdxExporter, Mockito.times(10))
            .send(captor.capture());
    List<NamedColumnSet> allTables = getExported(NamedColumnSet.class);
    HView view = (HView) allTables.get(numUnfilteredTablesInDefaultDb);
    // Make sure that  "Select testCol1, testCol2 from testTable where testCol1=1234" is masked.
    Assert.assertEquals("Select testCol1, testCol2 from XXXXXXXX where testCol1=1234", view.getQueryText());
  }

}
