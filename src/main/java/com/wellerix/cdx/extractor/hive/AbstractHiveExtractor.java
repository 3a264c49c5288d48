/*
 * Walks a Hive metastore and sends each database, table, view, column and partition it finds to
 * the context's exporter as model objects. A subclass supplies run(client), and extraction starts
 * from either extractDatabases form. That form goes down through extractDatabase and
 * extractViewOrTable to the table, view, column and partition builders, and every metastore call
 * reads through the protected metastore field. As objects are built, their source fields are fed
 * into a SHA-256 Hasher by the updateHash overloads. The reporter counts databases, tables and
 * views, and loadState/saveState keep per-service state in the context's state store.
 */
package com.wellerix.cdx.extractor.hive;

import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.hive.HColumn;
import com.wellerix.cdx.extractor.model.hive.HDatabase;
import com.wellerix.cdx.extractor.model.hive.HMetaStore;
import com.wellerix.cdx.extractor.model.hive.HPartition;
import com.wellerix.cdx.extractor.model.hive.HPartitionBatch;
import com.wellerix.cdx.extractor.model.hive.HTable;
import com.wellerix.cdx.extractor.model.hive.HView;
import com.wellerix.cdx.extractor.model.hive.NamedColumnSet;
import com.wellerix.cdx.extractor.util.FilterUtil;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Order;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHiveExtractor implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractHiveExtractor.class);
  public static final String TRANSIENT_LAST_DDL_TIME = "transient_lastDdlTime";

  /**
   * Tags fed to the hasher ahead of each field, each list item or map key, and each map value, so
   * the boundaries between adjacent values become part of the hashed bytes.
   */
  private static final int FIELD_MARKER = 1;
  private static final int LIST_ITEM_MARKER = 2;
  private static final int MAP_VALUE_MARKER = 3;

  /**
   * Table parameters that setTableProperties lifts out of the technical properties into the
   * last-modified time (in seconds) and the last-modified user.
   */
  protected static final String LAST_MODIFIED_PARAMETER = "last_modified_time";
  protected static final String LAST_MODIFIED_BY_PARAMETER = "last_modified_by";

  protected static final String COMMENT = "comment";

  protected final HiveExtractorContext context;
  protected final HiveExtractorHelper helper;
  /**
   * Client that every extract method reads from; it must be set before any of them runs.
   */
  protected HiveMetaStoreClient metastore;
  protected AbstractHiveExtractorState state;

  public AbstractHiveExtractor(HiveExtractorContext hiveExtractorContext) {
    this.context = hiveExtractorContext;
    this.helper = HiveExtractorHelperFactory.newHelper();
  }

  abstract void run(HiveMetaStoreClient client);

  @Override
  public void run() {
    // Opens a connection from the context's configuration and hands it to the subclass; a
    // TException from connecting is logged and run returns without extracting anything.
    try {
      HiveMetaStoreClient metastore = helper.setUpConnection(context.getConfig());
      run(metastore);
    } catch (TException ex) {
      LOG.error("Error connecting to Hive Metastore. ", ex);
    }
  }

  /**
   * Sends one HMetaStore record listing every database name, then extracts each database with all
   * of its tables; a TException from getDatabase or getAllTables stops the loop and propagates.
   */
  protected void extractDatabases(Instant extractionTime) throws TException {
    List<String> dbs = metastore.getAllDatabases();
    HMetaStore hMetaStore = new HMetaStore();
    hMetaStore.setDatabases(dbs);
    hMetaStore.setExtractionTime(extractionTime);
    hMetaStore.setSourceId(context.getService().getCdxId());
    hMetaStore.setCdxId(context.getHiveIdGenerator().generateHmsId(context.getService()));
    context.getExporter().send(hMetaStore);
    for (String db : dbs) {
      extractDatabase(db, extractionTime);
    }
  }

  protected void extractDatabases(Map<String, Set<String>> dbMap, Instant extractionTime)
      throws TException {
    // Extracts only the databases and tables named in dbMap (database name to table names); a null
    // or empty map returns before anything is sent.
    if (MapUtils.isEmpty(dbMap)) {
      return;
    }
    List<String> dbs = metastore.getAllDatabases();
    HMetaStore hMetaStore = new HMetaStore();
    // The record still lists every database the metastore reports, not just the selected ones.
    hMetaStore.setDatabases(dbs);
    hMetaStore.setExtractionTime(extractionTime);
    hMetaStore.setSourceId(context.getService().getCdxId());
    hMetaStore.setCdxId(context.getHiveIdGenerator().generateHmsId(context.getService()));
    context.getExporter().send(hMetaStore);
    for (Map.Entry<String, Set<String>> entry : dbMap.entrySet()) {
      extractDatabase(entry.getKey(), entry.getValue(), extractionTime);
    }
  }

  protected void extractDatabase(String dbName, Instant extractionTime) throws TException {
    LOG.trace("Extracting Database {}", dbName);
    Hasher hash = Hashing.sha256().newHasher();

    HDatabase hdb = createHDatabase(dbName, metastore.getDatabase(dbName), hash, extractionTime);
    // The database record, with all its table names, is sent before any of its tables is
    // extracted.
    List<String> tableNames = metastore.getAllTables(dbName);
    hdb.setTableNames(tableNames);
    context.getExporter().send(hdb);

    for (String tableName : tableNames) {
      // Each table is fetched and extracted on its own; any exception is logged and the loop moves
      // on, so a table that vanished between listing and fetching does not stop the rest.
      try {
        extractViewOrTable(dbName, tableName, hdb, extractionTime);
      } catch (Exception e) {
        LOG.info(String.format(
            "Failed to extract table %s from database %s with error: %s; Potentiallu being extracted after deletion.",
            tableName, dbName, e.getMessage()), e);
      }
    }
    // Counted once every table has been tried, whether or not some failed.
    context.getReporter().incrementNumDatabases();
  }

  protected void extractDatabase(String dbName, Set<String> tableNames, Instant extractionTime)
      throws TException {
    LOG.trace("Extracting Database {} and tables {}", dbName, tableNames);
    Hasher hash = Hashing.sha256().newHasher();

    HDatabase hdb = createHDatabase(dbName, metastore.getDatabase(dbName), hash, extractionTime);
    // Table names come from the caller rather than the metastore, so a name that no longer exists
    // fails inside extractViewOrTable and is only logged at debug level.
    hdb.setTableNames(Lists.newArrayList(tableNames));
    context.getExporter().send(hdb);

    for (String tableName : tableNames) {
      try {
        extractViewOrTable(dbName, tableName, hdb, extractionTime);
      } catch (Exception e) {
        LOG.debug(
            String.format("Failed to extract table %s from database %s with error: %s", tableName,
                dbName, e.getMessage()), e);
      }
    }
    context.getReporter().incrementNumDatabases();
  }

  /**
   * Builds the database record; name, location, description and parameters are hashed in that
   * order as they are stored. db must be non-null because its getters are called directly.
   */
  protected HDatabase createHDatabase(String dbName, Database db, Hasher hash,
                                      Instant extractionTime) {
    Service service = context.getService();
    String dbIdentity = context.getHiveIdGenerator().generateDbIdentity(service, dbName);
    HDatabase hdb = new HDatabase(dbIdentity, service.getCdxId());
    hdb.setName(updateHash(hash, dbName));
    hdb.setFileSystemPath(updateHash(hash, db.getLocationUri()));
    hdb.setDescription(updateHash(hash, db.getDescription()));
    hdb.setParams(updateHash(hash, db.getParameters()));
    hdb.setExtractionTime(extractionTime);
    return hdb;
  }

  protected void extractViewOrTable(String dbName, String tableName, HDatabase hdb,
                                    Instant extractionTime) throws TException {
    Table table = metastore.getTable(dbName, tableName);
    // The hash starts from database name, table name and table type, so the same properties under
    // another name or type feed different bytes.
    Hasher hash = Hashing.sha256().newHasher().putString(dbName, StandardCharsets.UTF_8)
        .putString(tableName, StandardCharsets.UTF_8)
        .putString(table.getTableType(), StandardCharsets.UTF_8);

    NamedColumnSet ns;
    // Views have no partitions, so only the table branch replaces this empty list.
    Collection<HPartitionBatch> partBatches = Collections.emptyList();

    // Managed and external tables take the table path with partitions and VIRTUAL_VIEW takes the
    // view path; any other type is logged at trace and skipped without sending anything.
    if (TableType.EXTERNAL_TABLE.name().equals(table.getTableType()) || TableType.MANAGED_TABLE
        .name().equals(table.getTableType())) {
      HTable hTable = extractTable(table, dbName, hash, tableName);
      ns = hTable;
      partBatches = extractPartitions(hdb, hTable, extractionTime);
    } else if (TableType.VIRTUAL_VIEW.name().equals(table.getTableType())) {
      HView view = extractView(table, hdb, hash, tableName);
      ns = view;
      // Masking runs after createHView has already hashed the unmasked text, so the hash does not
      // depend on this setting.
      if (context.getOptions().isPiiMaskingEnabled()) {
        Pattern maskingPattern = context.getOptions().getPiiMaskingRegex();
        String query = FilterUtil.maskText(view.getQueryText(), maskingPattern);
        view.setQueryText(query);
      }
    } else {
      LOG.trace("Unexpected table type {}", table.getTableType());
      return;
    }

    // Set on the shared NamedColumnSet so both branches get them; the column ids use ns's name,
    // which the builders have already set.
    ns.setDatabaseId(hdb.getCdxId());
    ns.setDatabaseName(hdb.getName());
    ns.setExtractionTime(extractionTime);
    ns.setColumns(extractColumns(hdb, table, ns, extractionTime));
    context.getExporter().send(ns);

    // Partition batches are sent after their table.
    exportPartBatches(partBatches);
    LOG.trace("Done extracting table {}", ns.getName());
  }

  private void exportPartBatches(Collection<HPartitionBatch> partBatches) {
    for (HPartitionBatch batch : partBatches) {
      context.getExporter().send(batch);
    }
  }

  /**
   * The table is counted here, before columns and partitions, so a later failure still leaves it
   * counted.
   */
  private HTable extractTable(Table table, String databaseName, Hasher hash, String tableName)
      throws TException {
    LOG.trace("Extracting Table {}", tableName);

    HTable hTable = createHTable(table, databaseName, hash);
    context.getReporter().incrementNumTables();
    return hTable;
  }

  /**
   * Maps a metastore Table onto HTable, hashing each field as it is stored; the table name itself
   * is not hashed here because the caller seeded the hasher with it.
   */
  protected HTable createHTable(Table table, String databaseName, Hasher hash) {
    String tableId = context.getHiveIdGenerator()
        .generateTableIdentity(context.getService().getCdxId(), databaseName,
            table.getTableName());
    HTable hTable = new HTable(tableId, context.getService().getCdxId());
    hTable.setName(table.getTableName());
    hTable.setOwner(updateHash(hash, table.getOwner()));
    // Metastore times are seconds; multiplying by 1000L gives epoch milliseconds in long
    // arithmetic, e.g. 1600000000 s becomes 1600000000000 ms.
    hTable.setCreated(new Instant(updateHash(hash, table.getCreateTime() * 1000L)));
    setTableProperties(hash, hTable, table.getParameters());
    hTable.setLastAccessed(new Instant(updateHash(hash, table.getLastAccessTime() * 1000L)));

    // Only the key names are kept, in key order; createHPartition pairs them by position with each
    // partition's values.
    List<FieldSchema> partKeys = table.getPartitionKeys();
    List<String> partColNames = Lists.newArrayListWithCapacity(partKeys.size());
    for (FieldSchema partKey : partKeys) {
      partColNames.add(partKey.getName());
    }
    hTable.setPartColNames(updateHash(hash, partColNames));

    StorageDescriptor sd = table.getSd();
    hTable.setFileSystemPath(updateHash(hash, sd.getLocation()));
    hTable.setInputFormat(updateHash(hash, sd.getInputFormat()));
    hTable.setOutputFormat(updateHash(hash, sd.getOutputFormat()));
    hTable.setCompressed(updateHash(hash, sd.isCompressed()));
    hTable.setClusteredByColNames(updateHash(hash, sd.getBucketCols()));
    hTable.setSerdeName(updateHash(hash, sd.getSerdeInfo().getName()));
    hTable.setSerdeLibName(updateHash(hash, sd.getSerdeInfo().getSerializationLib()));
    hTable.setSerdeProps(updateHash(hash, sd.getSerdeInfo().getParameters()));

    // Keeps only the column name of each sort entry and drops its direction.
    List<String> sortByColNames = Lists.newArrayListWithCapacity(sd.getSortColsSize());
    for (Order order : sd.getSortCols()) {
      sortByColNames.add(order.getCol());
    }
    hTable.setSortByColNames(updateHash(hash, sortByColNames));
    return hTable;
  }

  private HView extractView(Table table, HDatabase hdb, Hasher hash, String viewName) {
    LOG.trace("Extracting View {}", viewName);
    HView hView = createHView(table, hdb, hash);
    context.getReporter().incrementNumViews();
    return hView;
  }

  /**
   * Views record times, original query text and properties but no storage or partition details;
   * the hash order is create time, last access, query text, then parameters.
   */
  private HView createHView(Table table, HDatabase hdb, Hasher hash) {
    String viewId = context.getHiveIdGenerator()
        .generateTableIdentity(context.getService().getCdxId(), hdb.getName(),
            table.getTableName());
    HView hView = new HView(viewId, context.getService().getCdxId());
    hView.setName(table.getTableName());
    hView.setCreated(new Instant(updateHash(hash, table.getCreateTime() * 1000L)));
    hView.setLastAccessed(new Instant(updateHash(hash, table.getLastAccessTime() * 1000L)));
    hView.setQueryText(updateHash(hash, table.getViewOriginalText()));
    setTableProperties(hash, hView, table.getParameters());
    return hView;
  }

  private List<HColumn> extractColumns(HDatabase hdb, Table table, NamedColumnSet ns,
                                       Instant extractionTime) {
    LOG.trace("Getting columns for table {}", table.getTableName());
    // The helper may fall back to the SerDe when the storage descriptor lists no data columns;
    // partition columns follow, so the result has data columns first.
    List<FieldSchema> cols = helper.getColumns(table, context.getConfig());
    List<FieldSchema> partCols = helper.getPartitionColumns(table);
    LOG.trace("Found {} columns and {} partition columns", cols.size(), partCols.size());
    List<HColumn> rs = Lists.newLinkedList();
    for (FieldSchema col : Iterables.concat(cols, partCols)) {
      rs.add(createColumn(col, ns, hdb, extractionTime));
    }
    return rs;
  }

  private HColumn createColumn(FieldSchema col, NamedColumnSet ns, HDatabase hdb,
                               Instant extractionTime) {
    LOG.trace(String.format("Creating column %s; owner: %s, db: %s", col.getName(),
        ns.getName(), hdb.getName()));
    // The id combines service, database, table or view name and column name; only name, type and
    // comment are copied, and none of them is hashed.
    String columnId = context.getHiveIdGenerator()
        .generateColumnIdentity(context.getService().getCdxId(), hdb.getName(), ns.getName(),
            col.getName());
    HColumn hCol = new HColumn(columnId, context.getService().getCdxId(), hdb.getName(),
        ns.getName());
    hCol.setName(col.getName());
    hCol.setDataType(col.getType());
    hCol.setDescription(col.getComment());
    hCol.setExtractionTime(extractionTime);
    return hCol;
  }

  /**
   * Hashes the raw parameters in full, then works on a copy so the Table's own map is left as is.
   * A null map returns early, leaving these fields unset and the hash untouched.
   */
  private void setTableProperties(Hasher hash, NamedColumnSet ncs,
                                  Map<String, String> parameters) {
    if (parameters == null) {
      return;
    }
    updateHash(hash, parameters);

    Map<String, String> technicalProperties = Maps.newHashMap(parameters);
    if (technicalProperties.containsKey(LAST_MODIFIED_PARAMETER)) {
      // The key is removed even when parsing fails, in which case lastModified stays unset; e.g.
      // "1600000000" becomes 1600000000000 ms.
      String lastModified = technicalProperties.remove(LAST_MODIFIED_PARAMETER);
      try {
        ncs.setLastModified(new Instant(Long.parseLong(lastModified) * 1000L));
      } catch (NumberFormatException e) {
        LOG.error("Last modified date is not a number: " + lastModified);
      }
    }
    if (technicalProperties.containsKey(LAST_MODIFIED_BY_PARAMETER)) {
      String lastModifiedBy = technicalProperties.remove(LAST_MODIFIED_BY_PARAMETER);
      ncs.setLastModifiedBy(lastModifiedBy);
    }
    // With no comment parameter, remove returns null and the description is set to null;
    // configured exclusions are then dropped and the rest become technical properties.
    String comment = technicalProperties.remove(COMMENT);
    ncs.setDescription(comment);

    for (String prop : context.getOptions().getHiveTableAndViewPropertiesToExclude()) {
      technicalProperties.remove(prop);
    }
    ncs.setTechnicalProperties(technicalProperties);
  }

  private Collection<HPartitionBatch> extractPartitions(HDatabase hdb, HTable table,
                                                        Instant extractionTime) throws TException {
    // A maximum of -1 asks for every partition name in one call; full Partition objects are then
    // fetched in chunks.
    List<String> pnames = metastore.listPartitionNames(hdb.getName(), table.getName(), (short) -1);

    int totPartitions = pnames.size();
    int offset = 0;
    Collection<HPartitionBatch> returnBatch = Lists.newArrayList();
    // Iterables.partition yields consecutive chunks of batchSize, the last possibly shorter, and
    // rejects a non-positive size; e.g. 250 names with size 100 give 100, 100 and 50. Each batch
    // records the total and its starting offset, which advances by the batch's reported size.
    if (CollectionUtils.isNotEmpty(pnames)) {
      int batchSize = context.getOptions().getExtractorHivePartBatchSize();
      for (List<String> batch : Iterables.partition(pnames, batchSize)) {
        List<Partition> parts = metastore.getPartitionsByNames(hdb.getName(), table.getName(), batch);
        List<HPartition> hParts = Lists.newLinkedList();
        for (Partition part : parts) {
          hParts.add(createHPartition(part, table, hdb, extractionTime));
        }

        HPartitionBatch pBatch = createPartitionBatch(hdb, table, totPartitions,
            offset, hParts);
        returnBatch.add(pBatch);
        offset += pBatch.getBatchSize();
      }
    }
    return returnBatch;
  }

  private HPartitionBatch createPartitionBatch(HDatabase hdb, HTable table, int totPartitions,
                                               int offset, List<HPartition> hParts) {
    HPartitionBatch pBatch = new HPartitionBatch();
    pBatch.setTableId(table.getCdxId());
    pBatch.setDatabaseName(hdb.getName());
    pBatch.setTableName(table.getName());
    pBatch.setOffset(offset);
    pBatch.setTotalPartitions(totPartitions);
    pBatch.setPartitions(hParts);
    pBatch.setSourceId(table.getSourceId());
    return pBatch;
  }

  private HPartition createHPartition(Partition part, HTable hTable, HDatabase hdb,
                                      Instant extractionTime) {
      // The hash is seeded with database and table name, then takes each partition field as it is
      // stored.
      Hasher hash = Hashing.sha256().newHasher()
              .putString(hdb.getName(), StandardCharsets.UTF_8)
              .putString(hTable.getName(), StandardCharsets.UTF_8);

      List<String> partValues = part.getValues();
      // Values joined by ";" form the key for the partition identity, e.g. values [us, web] give
      // "us;web".
      String name = Joiner.on(";").join(partValues);
      LOG.trace("Extracting Partition {}", name);

      String partitionIdentity = context.getHiveIdGenerator()
              .generatePartitionIdentity(context.getService(), hdb, hTable, name);
      HPartition hPart = new HPartition(partitionIdentity, context.getService().getCdxId());
      hPart.setColValues(updateHash(hash, partValues));
      hPart.setCreated(new Instant(updateHash(hash, part.getCreateTime() * 1000L)));
      hPart.setLastAccessed(new Instant(updateHash(hash, part.getLastAccessTime() * 1000L)));
      StorageDescriptor sd = part.getSd();
      hPart.setFileSystemPath(updateHash(hash, sd.getLocation()));
      hPart.setParams(updateHash(hash, part.getParameters()));
      hPart.setExtractionTime(extractionTime);

      // Key names and values are paired by position into key=value segments joined by "/", e.g.
      // [region, src] with [us, web] gives "region=us/src=web"; on a length mismatch no name is
      // set.
      List<String> partNames = hTable.getPartColNames();
      // Check that the partNames and partValues are the same size.
      if (partNames.size() == partValues.size()) {
        StringBuilder originalName = new StringBuilder();
        for (int i = 0; i < partNames.size(); i++) {
          originalName.append(partNames.get(i) + "=" + partValues.get(i));
          if (i < partNames.size() - 1) {
            originalName.append("/");
          }
        }
        hPart.setName(originalName.toString());
      }

      return hPart;

  }

  /**
   * State is keyed by the service id and the class name, so each state class has one slot per
   * service.
   */
  protected <T> T loadState(Class<T> klass) {
    return context.getStateStore()
        .load(klass, context.getService().getCdxId(), klass.getName());
  }

  /**
   * Saved under the object's runtime class name, so loadState must be given that exact class to
   * read it back.
   */
  protected void saveState(Object state) {
    context.getStateStore()
        .save(state, context.getService().getCdxId(), state.getClass().getName());
  }

  /**
   * Each overload writes FIELD_MARKER first and returns its input, so one call both hashes a value
   * and yields it to store.
   */
  private boolean updateHash(Hasher hash, boolean value) {
    hash.putInt(FIELD_MARKER).putBoolean(value);
    return value;
  }

  private long updateHash(Hasher hash, long value) {
    hash.putInt(FIELD_MARKER).putLong(value);
    return value;
  }

  private String updateHash(Hasher hash, String value) {
    hash.putInt(FIELD_MARKER);
    // A null string contributes only the marker.
    if (value != null) {
      hash.putString(value, StandardCharsets.UTF_8);
    }
    return value;
  }

  private List<String> updateHash(Hasher hash, List<String> values) {
    hash.putInt(FIELD_MARKER);
    // A null list adds only the marker, while an empty list also adds a size of 0, so the two hash
    // differently.
    if (values != null) {
      hash.putInt(values.size());
      for (String s : values) {
        hash.putInt(LIST_ITEM_MARKER).putString(s, StandardCharsets.UTF_8);
      }
    }
    return values;
  }

  private Map<String, String> updateHash(Hasher hash, Map<String, String> map) {
    hash.putInt(FIELD_MARKER);
    if (map != null) {
      hash.putInt(map.size());
      // Entries are fed in the map's iteration order, so the hashed bytes depend on that order.
      for (Map.Entry<String, String> e : map.entrySet()) {
        hash.putInt(LIST_ITEM_MARKER).putString(e.getKey(), StandardCharsets.UTF_8)
            .putInt(MAP_VALUE_MARKER).putString(e.getValue(), StandardCharsets.UTF_8);
      }
    }
    return map;
  }
}
