/*
 * Checks end to end, against a live HBase cluster and a SolrCloud index, that a region observer
 * mirrors row writes and deletes into an index collection that has the same name as the table.
 * Class setup creates the table with families cf1 and cf2, attaches the observer through a table
 * attribute, and then builds an index schema with one string field per family:qualifier pair;
 * teardown drops both. Each test writes cells through an HTable, reads them back, fetches the
 * index fields for the same row key with IndexService.queryDoc, and compares counts and values. It
 * then deletes some or all cells and checks that the index matches what remains. All three tests
 * use row key rowkey1 in the one shared table, so any cells a test leaves behind stay visible to
 * the next.
 */
package com.welderio.index.coprocessor;

import com.welderio.index.IndexConnectionFactory;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.data.bean.FieldValue;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.service.IndexService;
import com.welderio.index.service.SchemaService;
import com.welderio.index.solr.schema.BasicFieldType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class WeldeRioRegionObserverTest {
  
  /**
   * ZooKeeper quorum host and client port; every HBase Configuration in this class is given these
   * two values.
   */
  private static String hbaseZookeeperHost = "hbase-host.example";
  private static String hbaseZookeeperPort = "2181";
  /**
   * Address of the index service, handed to createCloudSolrConnection as a one-element list.
   */
  private static String IndexHostAndProt = "host1:9983";
  /**
   * Used both as the HBase table name and as the index collection name; the schema is created
   * under it and queryDoc is called with it.
   */
  private static  String tableName = "IndexObserverTest";
  
  /**
   * Coprocessor spec in HBase's pipe-separated form: jar location, observer class name, an empty
   * priority field (HBase then uses its default user priority), and key=value arguments.
   * registerCoprocessor stores this string as the coprocessor$1 table attribute.
   */
  private static String hbaseTableRegisterString = "hdfs://hbase-host.example:9000/IndexObserverTest.jar|com.welderio.index.coprocessor.WeldeRioRegionObserver||arg1=203.0.113.10:9983";

  
  /**
   * Order matters: the table must exist before registerCoprocessor can disable it, fetch its
   * descriptor and modify it.
   */
  @BeforeClass
  public static void setUpBeforeClass() throws Exception {

    System.out.println("create hbase table");
    createHBaseTable();

    System.out.println("register hbase table");
    registerCoprocessor();
    
    System.out.println("create index table");
    createIndexTable();
      
  }
  
  /**
   * deleteHBaseTable checks that the table exists first, but deleteIndexTable calls deleteSchema
   * with no such check.
   */
  @AfterClass
  public static void setUpAfterClass() throws Exception {

    System.out.println("delete hbase table");
    deleteHBaseTable();

    System.out.println("delete Index table");
    deleteIndexTable();
      
  }

  /**
   * One cell, cf1:col1 = "cf1col1", is written. The test expects exactly one index field for
   * rowkey1 carrying the same value. After that column is deleted the row has no cells left, so
   * both HBase and the index must come back empty.
   */
  @Test
  public void test() throws Exception {

    
    // Index is type of String
    // column familiy:qualifier = cf1:col1, value = cf1col1,  
    Configuration config = HBaseConfiguration.create();
    config.set("hbase.zookeeper.quorum", hbaseZookeeperHost);
    config.set("hbase.zookeeper.property.clientPort", hbaseZookeeperPort);
    
    
      // One HTable serves the whole test and is closed after the last HBase read; the index
      // queries that follow use their own connection.
      HTable table = new HTable(config, tableName);
      // put data
      Put put = new Put(Bytes.toBytes("rowkey1"));
      put.add(Bytes.toBytes("cf1"), Bytes.toBytes("col1"), Bytes.toBytes("cf1col1"));
      table.put(put);
      
      // get put data
      Get get = new Get(Bytes.toBytes("rowkey1"));
      Result r = table.get(get);
      List<Cell> list = r.listCells();
      // A Cell exposes its value as a slice of a shared backing array, so the string is cut out
      // using the value offset and length.
      String value1 = Bytes.toString(list.get(0).getValueArray(), list.get(0).getValueOffset(), list.get(0).getValueLength());
      
      // query post from index-sever
      List<String> indexServiceHostandPorts = new ArrayList<String>();
      indexServiceHostandPorts.add(IndexHostAndProt);
      IndexConnectionInfo indexConnection = IndexConnectionFactory.createCloudSolrConnection(indexServiceHostandPorts);
      IndexService indexService = new IndexService(indexConnection);
      
      // get fieldvalue
      List<FieldValue> queryDoc = indexService.queryDoc(tableName, "rowkey1");

      // Index is present
      Assert.assertEquals("1", queryDoc.size() + "");
      
      // check index data match hdb data
      Assert.assertEquals(value1, queryDoc.get(0).getValue());
  
      
      
      
      // delete data
      Delete delete = new Delete(Bytes.toBytes("rowkey1"));
      // delete row has column familiy
      delete.deleteColumns(Bytes.toBytes("cf1"), Bytes.toBytes("col1"));
      // deleteColumns removes every version of cf1:col1. This delete is the mutation the observer
      // must forward to the index.
      table.delete(delete);  
      
      // get data from hbase
      get = new Get(Bytes.toBytes("rowkey1"));
      r = table.get(get);
      list = r.listCells();
      table.close();
      
      // hbase data is empty
      Assert.assertNull(list);
      
      // 使用 coprocessor 後，solr 中的索引也同時刪除了哪(operation:delete)
      // get fieldvalue from solr
      queryDoc = indexService.queryDoc(tableName, "rowkey1");
      
      // Index is delete
      Assert.assertEquals("0", queryDoc.size() + "");
      
  }
  
  /**
   * Four cells are written across two families. HBase returns them sorted by family and then
   * qualifier (cf1:col1, cf1:col2, cf2:col1, cf2:col2), and the loops compare them by position
   * with the index fields. That relies on queryDoc returning fields in the same order. Deleting
   * family cf1 leaves two cells, so both sides should then hold 2.
   */
  @Test
  public void test2() throws Exception {

    
    // Index is type of String
    // column familiy:qualifier = cf1:col1, value = cf1col1,  
    Configuration config = HBaseConfiguration.create();
    config.set("hbase.zookeeper.quorum", hbaseZookeeperHost);
    config.set("hbase.zookeeper.property.clientPort", hbaseZookeeperPort);
    
    
      HTable table = new HTable(config, tableName);
      // put data
      Put put = new Put(Bytes.toBytes("rowkey1"));
      put.add(Bytes.toBytes("cf1"), Bytes.toBytes("col1"), Bytes.toBytes("cf1col1"));
      put.add(Bytes.toBytes("cf1"), Bytes.toBytes("col2"), Bytes.toBytes("cf1col2"));
      put.add(Bytes.toBytes("cf2"), Bytes.toBytes("col1"), Bytes.toBytes("cf2col1"));
      put.add(Bytes.toBytes("cf2"), Bytes.toBytes("col2"), Bytes.toBytes("cf2col2"));
      table.put(put);
      
      // get put data
      Get get = new Get(Bytes.toBytes("rowkey1"));
      Result r = table.get(get);
      List<Cell> list = r.listCells();
      // Starts empty and is reassigned for each cell inside the comparison loops.
      String value1 = "";
      
      // query post from index-sever
      List<String> indexServiceHostandPorts = new ArrayList<String>();
      indexServiceHostandPorts.add(IndexHostAndProt);
      IndexConnectionInfo indexConnection = IndexConnectionFactory.createCloudSolrConnection(indexServiceHostandPorts);
      IndexService indexService = new IndexService(indexConnection);
      
      // get fieldvalue
      List<FieldValue> queryDoc = indexService.queryDoc(tableName, "rowkey1");

      // Index is present
      Assert.assertEquals(list.size() + "", queryDoc.size() + "");
      
      // check index data match hdb data
      for(int i = 0; i < list.size(); i++) {
        value1 = Bytes.toString(list.get(i).getValueArray(), list.get(i).getValueOffset(), list.get(i).getValueLength());
        Assert.assertEquals(value1, queryDoc.get(i).getValue());
      }
      
      System.out.println("=======================================================");
      
      // delete data
      Delete delete = new Delete(Bytes.toBytes("rowkey1"));
      // delete row has column familiy
      delete.deleteFamily(Bytes.toBytes("cf1"));
      // deleteFamily removes both cf1 columns at once, so the observer sees a family-level delete
      // rather than a column delete.
      table.delete(delete);  
      
      // get data from hbase
      get = new Get(Bytes.toBytes("rowkey1"));
      r = table.get(get);
      // The cf2 cells survive, so listCells returns a list here; the size comparison below
      // dereferences it.
      list = r.listCells();
      table.close();
      
      // 使用 coprocessor 後，solr 中的索引也同時刪除了哪(operation:delete)
      // get fieldvalue from solr
      queryDoc = indexService.queryDoc(tableName, "rowkey1");
      
      // Index is delete
      Assert.assertEquals(list.size() + "", queryDoc.size() + "");
      
      // check index data match hdb data
      for(int i = 0; i < list.size(); i++) {
        value1 = Bytes.toString(list.get(i).getValueArray(), list.get(i).getValueOffset(), list.get(i).getValueLength());
        Assert.assertEquals(value1, queryDoc.get(i).getValue());
      }
  }
  
  /**
   * All four cells are written and then the whole row is deleted without any index check in
   * between. Both HBase and the index are expected to be empty afterwards.
   */
  @Test
  public void test3() throws Exception {

    
    // Index is type of String
    // column familiy:qualifier = cf1:col1, value = cf1col1,  
    Configuration config = HBaseConfiguration.create();
    config.set("hbase.zookeeper.quorum", hbaseZookeeperHost);
    config.set("hbase.zookeeper.property.clientPort", hbaseZookeeperPort);
    
    
      HTable table = new HTable(config, tableName);
      // put data
      Put put = new Put(Bytes.toBytes("rowkey1"));
      put.add(Bytes.toBytes("cf1"), Bytes.toBytes("col1"), Bytes.toBytes("cf1col1"));
      put.add(Bytes.toBytes("cf1"), Bytes.toBytes("col2"), Bytes.toBytes("cf1col2"));
      put.add(Bytes.toBytes("cf2"), Bytes.toBytes("col1"), Bytes.toBytes("cf2col1"));
      put.add(Bytes.toBytes("cf2"), Bytes.toBytes("col2"), Bytes.toBytes("cf2col2"));
      table.put(put);
      
      Get get = null;
      Result r = null;
      List<Cell> list = null;
      String value1 = "";
      
      // query post from index-sever
      List<String> indexServiceHostandPorts = new ArrayList<String>();
      indexServiceHostandPorts.add(IndexHostAndProt);
      IndexConnectionInfo indexConnection = IndexConnectionFactory.createCloudSolrConnection(indexServiceHostandPorts);
      IndexService indexService = new IndexService(indexConnection);
      
      
      List<FieldValue> queryDoc = null;
      
      // delete all data
      Delete delete = new Delete(Bytes.toBytes("rowkey1"));
      // A Delete that names only the row key removes the cells of every family in that row.
      table.delete(delete);  
      
      // get data from hbase
      get = new Get(Bytes.toBytes("rowkey1"));
      r = table.get(get);
      list = r.listCells();
      table.close();
      
      // hbase data is empty
      Assert.assertNull(list);
      
      
      // 使用 coprocessor 後，solr 中的索引也同時刪除了哪(operation:delete)
      // get fieldvalue from solr
      queryDoc = indexService.queryDoc(tableName, "rowkey1");
      
      // Index is delete
      Assert.assertEquals( "0", queryDoc.size() + "");
      
  }
  
  
  /**
   * Builds the two-family descriptor and then recreates the table. An existing table must be
   * disabled before HBase will delete it, so a leftover table from an earlier run is cleared
   * first.
   */
  private static void createHBaseTable() throws IOException{
    
    //create hbase table
    Configuration config = HBaseConfiguration.create();
      config.set("hbase.zookeeper.quorum", hbaseZookeeperHost);
      config.set("hbase.zookeeper.property.clientPort", hbaseZookeeperPort);
      HBaseAdmin admin = new HBaseAdmin(config);
      HTableDescriptor desc = new HTableDescriptor(tableName);
      desc.addFamily(new HColumnDescriptor("cf1"));
      desc.addFamily(new HColumnDescriptor("cf2"));
      
      // check and clean
      if(admin.tableExists(tableName)) {
          admin.disableTable(tableName);
          admin.deleteTable(tableName);
      }
      admin.createTable(desc);
  }
  
  /**
   * modifyTable is run between disable and enable. Re-enabling reopens the regions with the
   * coprocessor$1 attribute, which is when the observer class is loaded.
   */
  private static void registerCoprocessor() throws IOException{
      // register table's coprocessor
      Configuration config = HBaseConfiguration.create();
      config.set("hbase.zookeeper.quorum", hbaseZookeeperHost);
      config.set("hbase.zookeeper.property.clientPort", hbaseZookeeperPort);
      HBaseAdmin admin = new HBaseAdmin(config);

      // The table was just created enabled, so disabling it here succeeds. It has to be disabled
      // for the descriptor change in this sequence.
      admin.disableTable(Bytes.toBytes(tableName));
      HTableDescriptor desc = admin.getTableDescriptor(Bytes.toBytes(tableName));
      desc.setValue("coprocessor$1", hbaseTableRegisterString);
      admin.modifyTable(Bytes.toBytes(tableName), desc);

      admin.enableTable(Bytes.toBytes(tableName));
      admin.close();
  }
  
  /**
   * Disables the table before deleting it, because HBase refuses to delete an enabled table.
   */
  private static void deleteHBaseTable() throws MasterNotRunningException, ZooKeeperConnectionException, IOException{
      Configuration config = HBaseConfiguration.create();
      config.set("hbase.zookeeper.quorum", hbaseZookeeperHost);
      config.set("hbase.zookeeper.property.clientPort", hbaseZookeeperPort);
      HBaseAdmin admin = new HBaseAdmin(config);
      if(admin.tableExists(tableName)) {
          admin.disableTable(tableName);
          admin.deleteTable(tableName);}
  }
  
  /**
   * Declares one lower-case string field for each family:qualifier name the tests write. A schema
   * that is already present is deleted before createSchema, so reruns start from the same empty
   * collection.
   */
  private static void createIndexTable() throws Exception{

    List<String> indexServiceHostandPorts = new ArrayList<String>();
    indexServiceHostandPorts.add(IndexHostAndProt);
    IndexConnectionInfo indexConnection = IndexConnectionFactory.createCloudSolrConnection(indexServiceHostandPorts);
    SchemaService schemaService = new SchemaService(indexConnection); 
    
      List<Field> fields = new ArrayList<Field>();
      Field field = new Field("cf1:col1", BasicFieldType.getLowerCase(BasicFieldType.String), true, true, false);
      fields.add(field);
      
      field = new Field("cf1:col2", BasicFieldType.getLowerCase(BasicFieldType.String), true, true, false);
      fields.add(field);
      
      field = new Field("cf2:col1", BasicFieldType.getLowerCase(BasicFieldType.String), true, true, false);
      fields.add(field);
      
      field = new Field("cf2:col2", BasicFieldType.getLowerCase(BasicFieldType.String), true, true, false);
      fields.add(field);
      
      // check and clean
      if(schemaService.getSchema(tableName) != null) {
        schemaService.deleteSchema(tableName);
      }
      
      schemaService.createSchema(tableName, fields, 3);
  }
  
  /**
   * Removes the index schema under the same name that createIndexTable used.
   */
  private static void deleteIndexTable() throws Exception{
    List<String> indexServiceHostandPorts = new ArrayList<String>();
    indexServiceHostandPorts.add(IndexHostAndProt);
    IndexConnectionInfo indexConnection = IndexConnectionFactory.createCloudSolrConnection(indexServiceHostandPorts);
    SchemaService schemaService = new SchemaService(indexConnection); 
    schemaService.deleteSchema(tableName);
  }
}
