/*
 * JUnit tests that drive SchemaService against a cluster connection from AbstractSuit. Each test
 * builds its own service and turns any exception into a failure carrying the exception's message.
 * Under name-ascending order, digits sort before letters, so test1CreateSchema, test2GetSchema and
 * test3DeleteSchema run before testAddFields, testDeleteNotExistSchema and testListAllSchemas.
 * testAddFields expects sample112233 to exist already, since no test here creates it.
 */
package com.welderio.index.service;

import com.welderio.index.AbstractSuit;
import com.welderio.index.handler.schema.bean.AddFieldResponse;
import com.welderio.index.handler.schema.bean.CreateSchemaResponse;
import com.welderio.index.handler.schema.bean.DeleteSchemaResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.Schema;
import com.welderio.index.handler.schema.bean.SchemaResponse;
import com.welderio.index.solr.schema.BasicFieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * These tests run against a live cluster and share the collection longKey5e, so they run in name
 * order: create, then get, then delete.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SchemaServiceTest extends AbstractSuit {

	@Before
	public void setUp() throws Exception {
		
	}
	
	@Test
	public void test2GetSchema(){
		String collectionName = "longKey5e";
		// Four names are expected: the three fields created in test1CreateSchema plus id, with
		// _version_ and _root_ already removed by getSchema.
		List<String> fields = Arrays.asList("cf1:col1","cf1:col2","cf1:col3","id");
		
		SchemaService schemaService;
		try {
			schemaService = new SchemaService(this.getIndexConnectionByCluster());
			SchemaResponse response = schemaService.getSchema(collectionName);
			Assert.assertNotNull(response);
			Schema schema = response.getSchema();
			Assert.assertNotNull(schema);
			
			// The test expects id as the unique key even though test1CreateSchema passes only the
			// three cf1 fields.
			Assert.assertEquals(schema.getUniqueKey(),"id");
			Assert.assertNotNull(schema.getFields());
			Assert.assertEquals(schema.getFields().size(),fields.size());
			
			for(Field field : schema.getFields()){
				// Each returned name must match one of the expected names in its decoded form, for
				// example cf1:col1.
				Assert.assertTrue(fields.contains(field.getName()));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void test1CreateSchema(){
		List<Field> fields = new ArrayList<Field>();
		// Each field uses the lower-case string type name from BasicFieldType.getLowerCase.
		Field field1 = new Field("cf1:col1",BasicFieldType.getLowerCase(BasicFieldType.String),true,true,false);
		Field field2 = new Field("cf1:col2",BasicFieldType.getLowerCase(BasicFieldType.String),true,true,false);
		Field field3 = new Field("cf1:col3",BasicFieldType.getLowerCase(BasicFieldType.String),true,true,false);
		fields.add(field1);
		fields.add(field2);
		fields.add(field3);
		
		SchemaService service;
		try {
			String solrCollectionName = "longKey5e";
			service = new SchemaService(this.getIndexConnectionByCluster());
			// Passing 6 bypasses the connection's default shard size; this overload sends a null
			// temporary directory.
			CreateSchemaResponse response = service.createSchema(solrCollectionName, fields, 6);
			Assert.assertNotNull(response);
			// Success needs both an empty error message and the success flag.
			Assert.assertTrue(response.getErrorMsg().isEmpty());
			Assert.assertTrue(response.isSuccess());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void testAddFields(){
		
		String collectionName = "sample112233";
		
		List<Field> fields = new ArrayList<Field>();
		Field field1 = new Field("cf:column2",BasicFieldType.getLowerCase(BasicFieldType.String),true,true,false);

		fields.add(field1);
		
		try {
			SchemaService service = new SchemaService(this.getIndexConnectionByCluster());
			AddFieldResponse response = service.addFields(collectionName, fields);
			Assert.assertNotNull(response);
			// A null error object means the field was added.
			Assert.assertNull(response.getError());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void test3DeleteSchema(){
		String collectionName = "longKey5e";
		try {
			SchemaService service = new SchemaService(this.getIndexConnectionByCluster());
			DeleteSchemaResponse response = service.deleteSchema(collectionName);
			Assert.assertNotNull(response);
			// Deletion counts as successful when the response has no error object.
			Assert.assertNull(response.getError());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void testDeleteNotExistSchema(){
		String collectionName = "ANotExistCollection";
		
		try {
			SchemaService service = new SchemaService(this.getIndexConnectionByCluster());
			DeleteSchemaResponse response = service.deleteSchema(collectionName);
			Assert.assertNotNull(response);
			// Deleting an unknown collection is expected to return an error with a message in the
			// response rather than throw.
			Assert.assertNotNull(response.getError());
			Assert.assertNotNull(response.getError().getMsg());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void testListAllSchemas(){
		try {
			SchemaService service = new SchemaService(this.getIndexConnectionByCluster());
			List<String> response = service.listAllSchemas();
			// Only non-null is asserted; the names are printed for inspection.
			Assert.assertNotNull(response);
			for(String collectionName : response) {
				System.out.println(collectionName);
			}
		}catch(Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	
}
