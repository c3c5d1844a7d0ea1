/*
 * Integration tests that run IndexMRDriver against a live cluster, using the connection helpers
 * inherited from AbstractSuit. They cover both HBase entry points and the HDFS one. Each test
 * builds a driver with a local jar path and turns any exception into an assertion failure carrying
 * its message, so finishing submission without an exception is the only pass condition.
 */
package com.welderio.index.solr.index;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.index.AbstractSuit;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.schema.bean.AddFieldResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.service.SchemaService;
import com.welderio.index.solr.schema.BasicFieldType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class IndexMRDriverTest extends AbstractSuit{
	
	private static String tableName = "haretestknothwind128";
	private static String collectionName = "haretestknothwind128";
	private static Connection connection;
	private static IndexConnectionInfo indexConnection;
	private static SchemaService schemaService;
	
	/**
	 * Runs once for the whole class, so every test shares one connection, one set of index
	 * connection info and one SchemaService.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		connection = getConnection();
		indexConnection = getIndexConnectionByCluster();
		schemaService = new SchemaService(indexConnection);
	}

	@Test
	public void testCreateIndexFromHBase() {
		
		List<Field> fields = new ArrayList<Field>();
		// These fields use the single-argument constructor, giving only family:qualifier names.
		Field field1 = new Field("cf1:col1");
		fields.add(field1);
		Field field2 = new Field("cf1:col2");
		fields.add(field2);
		Field field3 = new Field("cf1:col3");
		fields.add(field3);
		
		try {
			IndexMRDriver driver = new IndexMRDriver(connection, indexConnection, "/home/user1/hareIndex.jar");
			// Uses its own table and collection names rather than the tableName and collectionName
			// fields.
			driver.createIndexFromHBase("longKey5e", "longKey5e", fields, null);
			System.out.println("Finish create index.");
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testUpdateIndexFromHBase() {
		List<Field> fields = new ArrayList<Field>();
		Field field1 = new Field("cf:Freight", BasicFieldType.getLowerCase(BasicFieldType.String), true,	true, false);
		fields.add(field1);
		
		Field field2 = new Field("cf:ShipCity", BasicFieldType.getLowerCase(BasicFieldType.String), true,	true, false);
		fields.add(field2);
		
		try {
			// The fields are added to the collection schema before the update job runs, and the
			// test stops if the response carries an error.
			AddFieldResponse response = schemaService.addFields(collectionName, fields);
			Assert.assertNotNull(response);
			Assert.assertNull(response.getError());
			
			IndexMRDriver driver = new IndexMRDriver(connection, indexConnection, "/home/user1/sample-solr-index.jar");
			driver.updateIndexFromHBase(tableName, collectionName, fields, null);
			System.out.println("Finish update index.");
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void testUpdateIndexFromHDFS() {
		String collectionName = "testcollection112233";
		String hdfsPath = "/solrbulkfile.txt";
		// Positions are passed through as given: here 0 for id and 2 for cf:column1 with "," as
		// separator, so no field maps to position 1.
		Map<Field, Integer> field2Position = new HashMap<Field, Integer>();
		Field id = new Field("id");
		Field field1 = new Field("cf:column1");
		field2Position.put(id, 0);
		field2Position.put(field1, 2);
		
		try {
			IndexMRDriver driver = new IndexMRDriver(connection, indexConnection, "/home/user1/sample-solr-index.jar");
			// Although the test is named for an update, it calls createIndexFromHDFS.
			driver.createIndexFromHDFS(hdfsPath, collectionName, ",", field2Position);
			System.out.println("Finish update index.");
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
}
