/*
 * Integration test that loads a CSV into a new HBase table and then drives the schema and index
 * services against a Solr collection of the same name. beforeClass creates and fills the table,
 * and before builds new services for each test from the shared static Solr connection info. case1
 * runs its steps in a fixed order because each one relies on the state left by the step before.
 * afterClass deletes the table and drops the collection unless deleteSchema already did, which the
 * static dropCollection flag records.
 */
package com.welderio.index;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.index.handler.data.bean.CreateIndexResponse;
import com.welderio.index.handler.data.bean.Id;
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
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Test of the schema and index services against HBase and Solr.
 */
public class IndexTest extends AbstractSuit {
	private final static Log logger = LogFactory.getLog(IndexTest.class);

	/**
	 * Set by deleteSchema only after its assertions pass, so afterClass drops the collection only
	 * when case1 did not.
	 */
	private static boolean dropCollection = false;
	private static Connection connection;
	private static IndexConnectionInfo indexConnection;

	private static String hbaseTableName = "testSolrTargetCollection2";
	private static String solrCollectionName = "testSolrTargetCollection2";
	/**
	 * Path handed to the Solr import; it is separate from the classpath CSV used to fill HBase.
	 */
	private static String importDataPath = "/home/user1/solr-4.10.2/demo/data/importdata.csv"; // cluster

	private SchemaService schemaService;
	private IndexService indexService;

	/**
	 * The first three names form the initial schema; indexes 3 and 4 are added by updateSchema and
	 * later removed by deleteIndex.
	 */
	private List<String> fieldNames = new ArrayList<String>(){{
		add("cf1:col1");
		add("cf1:col2");
		add("cf1:col3");
		add("cf1:col4");
		add("cf1:col5");
	}};

	/**
	 * Runs after beforeClass, so indexConnection is already set when the services are built.
	 */
	@Before
	public void before(){
		schemaService = new SchemaService(indexConnection);
		indexService = new IndexService(indexConnection);
	}

	@BeforeClass
	public static void beforeClass() throws Exception{
		connection=getConnection();
		indexConnection = getIndexConnectionByCluster();

		List<String> cf = new ArrayList<String>();
		cf.add("cf1");

		Configuration config=connection.getConfig();
		HBaseAdmin hbaseAdmin = new HBaseAdmin(config);
		HTableDescriptor htableDescriptor = new HTableDescriptor(hbaseTableName);  

		for(String columnFamily:cf){  
			HColumnDescriptor hcolumnDesc = new HColumnDescriptor(columnFamily);  
			htableDescriptor.addFamily(hcolumnDesc);   
		}  
		//create htable
		hbaseAdmin.createTable(htableDescriptor);
		hbaseAdmin.close();

		ICsvListReader listReader = null; 
		HTable table = new HTable(config, hbaseTableName);
		try {
			// The CSV is read from the root of the test classpath.
			File  importData = new File(IndexTest.class.getResource("/").getPath()+"importdata.csv");
			listReader = new CsvListReader(new FileReader(importData), CsvPreference.STANDARD_PREFERENCE);
			listReader.getHeader(true); // skip the header
			// Four processors mean each data row must have exactly four columns, none null;
			// otherwise read throws.
			final CellProcessor[] processors = new CellProcessor[] { 
					new NotNull(), // id 
					new NotNull(),
					new NotNull(),
					new NotNull()

			};
			List<Object> customerList;  
			while( (customerList = listReader.read(processors)) != null ) {
				System.out.println(listReader.getLineNumber()+", row Data = "+customerList);
				// CSV column 0 becomes the row key.
				Put p = new Put(Bytes.toBytes((String)customerList.get(0)));

				p.add(Bytes.toBytes("cf1"),Bytes.toBytes("col1"),Bytes.toBytes((String)customerList.get(1)));
				p.add(Bytes.toBytes("cf1"),Bytes.toBytes("col2"),Bytes.toBytes((String)customerList.get(2)));
				p.add(Bytes.toBytes("cf1"),Bytes.toBytes("col3"),Bytes.toBytes((String)customerList.get(3)));
				// col4 repeats CSV column 3 and col5 repeats column 1, so the five HBase columns
				// are filled from only three CSV values.
				p.add(Bytes.toBytes("cf1"),Bytes.toBytes("col4"),Bytes.toBytes((String)customerList.get(3)));
				p.add(Bytes.toBytes("cf1"),Bytes.toBytes("col5"),Bytes.toBytes((String)customerList.get(1)));
				table.put(p);
			}

		} finally {
			if( listReader != null ) {
				listReader.close();
			}
			table.close();
		}  
	}

	@AfterClass
	public static void afterClass() throws Exception{
		Configuration config=connection.getConfig();
		HBaseAdmin hbaseAdmin = new HBaseAdmin(config);
		// HBase requires a table to be disabled before it can be deleted.
		hbaseAdmin.disableTable(hbaseTableName); //disable htable
		hbaseAdmin.deleteTable(hbaseTableName);  //delete htable
		hbaseAdmin.close();
		// Skips the drop when deleteSchema already removed the collection, so the collection is
		// not deleted twice.
		if(!dropCollection){
			DeleteSchemaResponse response = new SchemaService(indexConnection).deleteSchema(solrCollectionName);  //drop collection
			if(response.getError()!=null ){
				System.out.println("AfterClass Error "+response.getError().getMsg());
			}
		}

	}
	/**
	 * 1.create schema
	 * 2.get schema info
	 * 3.create default index
	 * 4.query index
	 * 5.update schema
	 * 6.delete index fields
	 * 7.drop collection
	 */
	@Test
	public void case1(){
		// Each step depends on the one before: the schema must exist before indexing, the index
		// before querying, and the added fields before they are deleted.
		createSchema();
		getSchemaInfo();
		createDefaultIndex();
		queryIndex();
		updateSchema();

		deleteIndex();
		deleteSchema();
	}

	/**
	 * Create schema
	 */
	private void createSchema(){
		List<Field> fields = new ArrayList<Field>();
		// Only the first three names go into the initial schema, each typed as lower-case string.
		for(int i=0; i<3; i++){
			Field field = new Field(fieldNames.get(i), BasicFieldType.getLowerCase(BasicFieldType.String),
					true, true, false);
			fields.add(field);
		}

		try{
			CreateSchemaResponse response = schemaService.createSchema(solrCollectionName, fields,3);
			Assert.assertNotNull(response);
			Assert.assertTrue(response.getErrorMsg().isEmpty());
			Assert.assertTrue(response.isSuccess());
		}catch(Exception e){
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Get schema information
	 */
	private void getSchemaInfo(){
		try{
			SchemaResponse response = schemaService.getSchema(solrCollectionName);
			Assert.assertNotNull(response);
			Schema schema = response.getSchema();
			Assert.assertNotNull(schema);
			Assert.assertEquals(schema.getUniqueKey(), "id");
			List<Field> fields = schema.getFields();
			Assert.assertNotNull(fields);
			// 6 is the three created fields plus _root_, _version_ and id.
			Assert.assertEquals(fields.size(), 6);

			for(Field field:fields){
				System.out.println(field.getName());
				// The three built-in fields are skipped, so only the created fields are checked
				// against fieldNames and the string type.
				if(field.getName().equals("_root_") || field.getName().equals("_version_") || field.getName().equals("id"))
					continue;
				Assert.assertTrue(fieldNames.contains(field.getName()));
				Assert.assertEquals(field.getType(), BasicFieldType.getLowerCase(BasicFieldType.String));
			}
		}catch(Exception e){
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Create index for all fields via Solr import
	 */
	private void createDefaultIndex(){
		List<Field> fields = new ArrayList<Field>();
		Field all = new Field("*");
		fields.add(all);
		try{
			CreateIndexResponse response = indexService.createIndexViaSolrImport(solrCollectionName, fields, importDataPath); 
			Assert.assertNotNull(response);
			Assert.assertNull(response.getError());
		}catch(Exception e){
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Query index
	 */
	private void queryIndex(){
		QueryParameter queryParameter = new QueryParameter();
		// Expects exactly one document with id "6" to match an equality test of "17" on cf1:col1,
		// as the imported data holds.
		QueryCondition cond1 = new QueryCondition("cf1:col1", "17", QueryCondition.Operator.EQ);
		queryParameter.pushPostOrderQueryElement(cond1);

		try{
			IndexQueryResponse response = indexService.queryIndex(solrCollectionName, queryParameter);
			Assert.assertNotNull(response);
			Assert.assertNull(response.getError());
			Assert.assertNotNull(response.getResponse());
			Assert.assertEquals(response.getResponse().getDocs().size(), 1);
			Assert.assertEquals(((Id)response.getResponse().getDocs().get(0)).getId(), "6");
		}catch(Exception e){
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Update schema
	 */
	private void updateSchema(){
		List<Field> fields = new ArrayList<Field>();
		// Starting at 3 selects col4 and col5, which are missing from the initial schema.
		for(int i=3; i<fieldNames.size(); i++){
			Field field = new Field(fieldNames.get(i), BasicFieldType.getLowerCase(BasicFieldType.String),
					true, true, false);
			fields.add(field);
		}

		try{
			AddFieldResponse response = schemaService.addFields(solrCollectionName, fields);
			Assert.assertNotNull(response);
			Assert.assertNull(response.getError());
			// The index update is given a new connection from getConnection instead of the static
			// one, and the second catch also turns Errors into a test failure.
			indexService.updateIndexFromHBaseViaMapReduce(AbstractSuit.getConnection(), solrCollectionName, fields, "/home/user1/demo-solr-index.jar", null);
		}catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} catch (Throwable e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Delete index
	 */
	private void deleteIndex(){
		List<Field> fields = new ArrayList<Field>();
		// Name-only fields are enough here; they are the same two columns that updateSchema added.
		for(int i=3; i<fieldNames.size(); i++){
			Field field = new Field(fieldNames.get(i));
			fields.add(field);
		}
		try{
			indexService.deleteFields(solrCollectionName, fields);
		}catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} 
	}

	/**
	 * Delete schema
	 */
	private void deleteSchema(){
		try{
			DeleteSchemaResponse response = schemaService.deleteSchema(solrCollectionName);
			Assert.assertNotNull(response);
			Assert.assertNull(response.getError());

			// The flag is set only after the delete is confirmed, so a failed delete still leaves
			// cleanup to afterClass.
			dropCollection = true;
		}catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
}
