// Stand-in for a cluster's Hive metastore: the real Hive 3.1.3 metastore (HMSHandler on Derby,
// served over Thrift the way HiveMetaStore.startMetaStore serves it without SASL), bound to
// 127.0.0.1. Derby database and warehouse live under the given folder. With --seed it then creates
// the database "sales" with the partitioned table "orders" (3 partitions), the table "customers"
// and the view "big_orders" (dropped and created again on every seeding).
// Usage: HiveMetastoreStandIn <port> <folder> [--seed]
package com.wellerix.stubs.hive;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.RetryingHMSHandler;
import org.apache.hadoop.hive.metastore.TSetIpAddressProcessor;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf.ConfVars;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

public class HiveMetastoreStandIn {
  public static final String DB = "sales";

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    start(port, new File(args[1]));
    if (args.length > 2 && "--seed".equals(args[2])) {
      seed(port);
    }
  }

  /** Starts the metastore in a background thread and returns once it accepts connections. */
  public static TServer start(int port, File dir) throws Exception {
    System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
    Configuration conf = MetastoreConf.newMetastoreConf();
    MetastoreConf.setVar(conf, ConfVars.CONNECT_URL_KEY,
        "jdbc:derby:;databaseName=" + new File(dir, "metastore_db").getAbsolutePath() + ";create=true");
    // Hive's own defaults are the reverse, with auto-creation off and schema verification on; both
    // are switched here so that an empty Derby folder gets its schema on first start.
    MetastoreConf.setBoolVar(conf, ConfVars.AUTO_CREATE_ALL, true);
    MetastoreConf.setBoolVar(conf, ConfVars.SCHEMA_VERIFICATION, false);
    MetastoreConf.setVar(conf, ConfVars.WAREHOUSE, new File(dir, "warehouse").getAbsolutePath());
    MetastoreConf.setVar(conf, ConfVars.EXPRESSION_PROXY_CLASS,
        "org.apache.hadoop.hive.metastore.DefaultPartitionExpressionProxy");
    TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(
        new TServerSocket(new InetSocketAddress("127.0.0.1", port)))
        .processor(new TSetIpAddressProcessor<>(RetryingHMSHandler.getProxy(conf,
            new HiveMetaStore.HMSHandler("new db based metaserver", conf, false), false))));
    // HiveMetaStore.startMetaStore calls serve on the calling thread and blocks there; here serve
    // runs on its own thread, and start returns once the loop below sees the server serving.
    Thread thread = new Thread(server::serve, "hive-metastore");
    thread.start();
    while (!server.isServing()) {
      Thread.sleep(100);
    }
    System.out.println("Hive metastore listening on thrift://127.0.0.1:" + port);
    return server;
  }

  public static void seed(int port) throws Exception {
    Configuration conf = MetastoreConf.newMetastoreConf();
    MetastoreConf.setVar(conf, ConfVars.THRIFT_URIS, "thrift://127.0.0.1:" + port);
    HiveMetaStoreClient client = new HiveMetaStoreClient(conf);
    try {
      client.dropDatabase(DB, true, true, true);
      client.createDatabase(new Database(DB, "Seeded sales data", null, null));
      Table orders = table("orders", TableType.MANAGED_TABLE,
          ImmutableList.of(new FieldSchema("id", "bigint", "order id"),
              new FieldSchema("amount", "double", null)));
      orders.setPartitionKeys(ImmutableList.of(new FieldSchema("dt", "string", "order day")));
      client.createTable(orders);
      orders = client.getTable(DB, "orders");
      List<Partition> parts = Lists.newArrayList();
      for (String dt : ImmutableList.of("2024-01-01", "2024-01-02", "2024-01-03")) {
        StorageDescriptor sd = orders.getSd().deepCopy();
        sd.setLocation(orders.getSd().getLocation() + "/dt=" + dt);
        parts.add(new Partition(ImmutableList.of(dt), DB, "orders", 0, 0, sd, null));
      }
      client.add_partitions(parts);
      client.createTable(table("customers", TableType.MANAGED_TABLE,
          ImmutableList.of(new FieldSchema("id", "bigint", null),
              new FieldSchema("name", "string", "customer name"))));
      Table view = table("big_orders", TableType.VIRTUAL_VIEW,
          ImmutableList.of(new FieldSchema("id", "bigint", null),
              new FieldSchema("amount", "double", null)));
      view.setViewOriginalText("select id, amount from orders where amount > 100");
      view.setViewExpandedText("select `orders`.`id`, `orders`.`amount` from `sales`.`orders`"
          + " where `orders`.`amount` > 100");
      client.createTable(view);
      System.out.println("Seeded database " + DB + ": " + client.getAllTables(DB));
    } finally {
      client.close();
    }
  }

  private static Table table(String name, TableType type, List<FieldSchema> cols) {
    StorageDescriptor sd = new StorageDescriptor();
    sd.setCols(Lists.newArrayList(cols));
    sd.setSerdeInfo(new SerDeInfo(name, null, null));
    if (type == TableType.MANAGED_TABLE) {
      sd.setInputFormat("org.apache.hadoop.mapred.TextInputFormat");
      sd.setOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
      sd.getSerdeInfo().setSerializationLib("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe");
    }
    Table table = new Table();
    table.setDbName(DB);
    table.setTableName(name);
    table.setOwner("hive");
    table.setTableType(type.name());
    table.setSd(sd);
    table.setPartitionKeys(Lists.newArrayList());
    return table;
  }
}
