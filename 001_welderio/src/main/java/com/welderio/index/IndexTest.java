/*
 * Integration test that drives an HBase table and a Solr collection through the schema and index
 * services. beforeClass creates an HBase table with family cf1 and loads rows from a classpath
 * CSV, spreading its four columns over five qualifiers; before builds fresh services from the
 * shared index connection for each test. case1 runs its steps in a fixed order, each relying on
 * state left by the previous one: create a schema with three fields, read it back, import the
 * index, query it, add the other two fields and rebuild from HBase, delete those fields, then
 * delete the schema. afterClass drops the HBase table and deletes the collection unless
 * deleteSchema already succeeded.
 */
package com.welderio.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.index.handler.data.bean.CreateIndexResponse;
import com.welderio.index.handler.data.bean.IndexQueryResponse;
import com.welderio.index.handler.schema.bean.AddFieldResponse;
import com.welderio.index.handler.schema.bean.CreateSchemaResponse;
import com.welderio.index.handler.schema.bean.DeleteSchemaResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.Schema;
import com.welderio.index.handler.schema.bean.SchemaResponse;
import com.welderio.index.service.IndexService;
import com.welderio.index.service.SchemaService;
import com.welderio.index.solr.query.QueryCondition;
import com.welderio.index.solr.query.QueryParameter;
import com.welderio.index.solr.schema.BasicFieldType;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

public class IndexTest extends AbstractSuit {
  private static final Log logger = LogFactory.getLog(IndexTest.class);
  /**
   * Set only when deleteSchema succeeds; afterClass reads it to decide whether the collection
   * still needs deleting.
   */
  private static boolean dropCollection = false;
  private static Connection connection;
  private static IndexConnectionInfo indexConnection;
  private static String hbaseTableName = "testSolrTargetCollection2";
  private static String solrCollectionName = "testSolrTargetCollection2";
  /**
   * Passed to the Solr import; it is a different file from the classpath CSV that beforeClass
   * loads into HBase.
   */
  private static String importDataPath = "/home/user1/solr-4.10.2/demo/data/importdata.csv";
  private SchemaService schemaService;
  private IndexService indexService;
  /**
   * Indexes 0 to 2 go into the initial schema; indexes 3 and 4 are added and later removed by
   * updateSchema and deleteIndex.
   */
  private List<String> fieldNames = new ArrayList<String>() {{
    add("cf1:col1");
    add("cf1:col2");
    add("cf1:col3");
    add("cf1:col4");
    add("cf1:col5");
  }};


  
  @Before
  public void before() {
    schemaService = new SchemaService(indexConnection);
    indexService = new IndexService(indexConnection);
  }

  @BeforeClass
  public static void beforeClass() throws Exception {
    connection = AbstractSuit.getConnection();
    indexConnection = AbstractSuit.getIndexConnectionByCluster();
    List<String> cf = new ArrayList<String>();
    cf.add("cf1");
    
	Configuration config =  connection.getConfig();
	HBaseAdmin hbaseAdmin = new HBaseAdmin(config);
	HTableDescriptor htableDescriptor = new HTableDescriptor(hbaseTableName);
	for(String columnFamily : cf){
		HColumnDescriptor hcolumnDesc = new HColumnDescriptor(columnFamily);
		htableDescriptor.addFamily(hcolumnDesc);
	}
	// createTable throws if the table already exists, for example when an earlier run stopped
	// before afterClass.
	hbaseAdmin.createTable(htableDescriptor);
	
	HTable table = new HTable(config ,hbaseTableName);	
	ICsvListReader listReader = null;
    try {
    	// The CSV is read from the root of the test classpath.
    	File importData = new File(IndexTest.class.getResource("/").getPath() + "importdata.csv");
        listReader = new CsvListReader(new FileReader(importData), CsvPreference.STANDARD_PREFERENCE);
	    // skip the header line
	    listReader.getHeader(true);
	    // Exactly four columns are expected per row, and an empty cell makes read throw through
	    // NotNull.
	    final CellProcessor[] processors = {new NotNull(), new NotNull(), new NotNull(), new NotNull()};
	    List<Object> customerList;
	    while( (customerList = listReader.read(processors)) != null ) {
	    	System.out.println(listReader.getLineNumber() + ", row Data = " + customerList);
            // Column 0 is the row key; col1 and col5 both take column 1, col2 takes column 2, and
            // col3 and col4 both take column 3.
            Put p = new Put(Bytes.toBytes((String)customerList.get(0)));
            p.add(Bytes.toBytes("cf1"), Bytes.toBytes("col1"), Bytes.toBytes((String)customerList.get(1)));
            p.add(Bytes.toBytes("cf1"), Bytes.toBytes("col2"), Bytes.toBytes((String)customerList.get(2)));
            p.add(Bytes.toBytes("cf1"), Bytes.toBytes("col3"), Bytes.toBytes((String)customerList.get(3)));
            p.add(Bytes.toBytes("cf1"), Bytes.toBytes("col4"), Bytes.toBytes((String)customerList.get(3)));
            p.add(Bytes.toBytes("cf1"), Bytes.toBytes("col5"), Bytes.toBytes((String)customerList.get(1)));
            table.put(p);
	    }
    }
    finally {
        if( listReader != null ) {
            listReader.close();
        }
        // The table is closed whether or not loading threw.
        table.close();
    }
  }

  @AfterClass
  public static void afterClass() throws Exception {
	// delete hbase table.
	Configuration config =  connection.getConfig();
	HBaseAdmin hbaseAdmin = new HBaseAdmin(config);
	// HBase only deletes a table after it has been disabled.
	hbaseAdmin.disableTable(hbaseTableName);
	hbaseAdmin.deleteTable(hbaseTableName);
	hbaseAdmin.close();
	
    // Errors from the cleanup are printed, not failed.
    if (!dropCollection) {
      DeleteSchemaResponse response = new SchemaService(indexConnection).deleteSchema(solrCollectionName);
      if (response.getError() != null) {
        System.out.println("AfterClass Error " + response.getError().getMsg());
      }
    }
  }

  /**
   * One test method, because each step depends on the collection state left by the previous one.
   */
  @Test
  public void case1() {
    createSchema();
    getSchemaInfo();
    createDefaultIndex();
    queryIndex();
    updateSchema();
    deleteIndex();
    deleteSchema();
  }

  private void createSchema() {
    List<Field> fields = new ArrayList<Field>();
    for (int i = 0; i < 3; i++) {
      Field field = new Field(fieldNames.get(i), BasicFieldType.getLowerCase(BasicFieldType.String), true, true, false);
      fields.add(field);
    }

    try {
      CreateSchemaResponse response = schemaService.createSchema(solrCollectionName, fields, 3);
      assertNotNull(response);
      assertTrue(response.getErrorMsg().isEmpty());
      assertTrue(response.isSuccess());
    } catch (Exception e) {
      e.printStackTrace();
      fail(e.getMessage());
    }
  }

  private void getSchemaInfo() {
    try {
      SchemaResponse response = schemaService.getSchema(solrCollectionName);
      assertNotNull(response);
      Schema schema = response.getSchema();
      assertNotNull(schema);
      assertEquals(schema.getUniqueKey(), "id");
      List<Field> fields = schema.getFields();
      assertNotNull(fields);
      // Six fields are the three created in createSchema plus _root_, _version_ and id, which the
      // loop skips.
      assertEquals(fields.size(), 6);
      for (Field field : fields) {
    	  System.out.println(field.getName());
        if (field.getName().equals("_root_")
            || field.getName().equals("_version_")
            || field.getName().equals("id")) {
          continue;
        }
        assertTrue(fieldNames.contains(field.getName()));
        assertEquals(field.getType(), BasicFieldType.getLowerCase(BasicFieldType.String));
      }
    } catch (Exception e) {
      e.printStackTrace();
      fail(e.getMessage());
    }
  }

  private void createDefaultIndex() {
    List<Field> fields = new ArrayList<Field>();
    Field all = new Field("*");
    fields.add(all);
    try {
      CreateIndexResponse response = indexService.createIndexViaSolrImport(solrCollectionName, fields, importDataPath);
      assertNotNull(response);
      assertNull(response.getError());
    } catch (Exception e) {
      e.printStackTrace();
      fail(e.getMessage());
    }
  }

  private void queryIndex() {
    QueryParameter queryParameter = new QueryParameter();
    // The assertions expect exactly one document where cf1:col1 equals "17", with id "6", which
    // depends on the contents of the imported data.
    QueryCondition cond1 =
        new QueryCondition(fieldNames.get(0), "17", QueryCondition.Operator.EQ);
    queryParameter.pushPostOrderQueryElement(cond1);
    try {
      IndexQueryResponse response = indexService.queryIndex(solrCollectionName, queryParameter);
      assertNotNull(response);
      assertNull(response.getError());
      assertNotNull(response.getResponse());
      assertEquals(response.getResponse().getDocs().size(), 1);
      assertEquals(response.getResponse().getDocs().get(0).getId(), "6");
    } catch (Exception e) {
      e.printStackTrace();
      fail(e.getMessage());
    }
  }

  private void updateSchema() {
    List<Field> fields = new ArrayList<Field>();
    for (int i = 3; i < fieldNames.size(); i++) {
      Field field = new Field(fieldNames.get(i), BasicFieldType.getLowerCase(BasicFieldType.String), true, true, false);
      fields.add(field);
    }
    try {
      AddFieldResponse response = schemaService.addFields(solrCollectionName, fields);
      assertNotNull(response);
      assertNull(response.getError());
      // The index update gets a new HBase connection and a jar path on the local file system.
      indexService.updateIndexFromHBaseViaMapReduce(AbstractSuit.getConnection(),
          solrCollectionName, fields, "/home/user1/demo-solr-index.jar");
    } catch (Exception e) {
      e.printStackTrace();
      fail(e.getMessage());
    } catch (Throwable e) {
      e.printStackTrace();
      fail(e.getMessage());
    }
  }

  private void deleteIndex() {
    List<Field> fields = new ArrayList<Field>();
    for (int i = 3; i < fieldNames.size(); i++) {
      // Fields are identified by name only for deletion.
      Field field = new Field(fieldNames.get(i));
      fields.add(field);
    }
    try {
      indexService.deleteFields(solrCollectionName, fields);
    } catch (Exception e) {
      e.printStackTrace();
      fail(e.getMessage());
    }
  }

  private void deleteSchema() {
    try {
      DeleteSchemaResponse response = schemaService.deleteSchema(solrCollectionName);
      assertNotNull(response);
      assertNull(response.getError());
      // Set only after the assertions pass, so a failed deletion leaves the collection for
      // afterClass to remove.
      dropCollection = true;
    } catch (Exception e) {
      e.printStackTrace();
      fail(e.getMessage());
    }
  }

}
