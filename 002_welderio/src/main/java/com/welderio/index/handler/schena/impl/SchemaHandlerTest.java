/*
 * Exercises the schema handler against a live cluster: create, read, extend and delete collection
 * schemas, checking each response's error or success fields. setUp builds a fresh handler from the
 * cluster connection that AbstractSuit supplies before every test. Each test writes the shared
 * collectionName field first and then makes one handler call, so no test reads a name set by
 * another. Results depend on what the server already holds: the fixed names must exist or be
 * absent as each test assumes.
 */
package com.welderio.index.handler.schena.impl;

import com.welderio.index.AbstractSuit;
import com.welderio.index.handler.ApacheHttpHandlerFactory;
import com.welderio.index.handler.schema.ISchemaHandler;
import com.welderio.index.handler.schema.bean.AddFieldResponse;
import com.welderio.index.handler.schema.bean.CreateSchemaResponse;
import com.welderio.index.handler.schema.bean.DeleteSchemaResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.SchemaResponse;
import com.welderio.index.solr.schema.BasicFieldType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SchemaHandlerTest extends AbstractSuit {

    /**
     * Collection targeted by the current test; each test assigns it before its only handler call.
     */
    private String collectionName;
    private ISchemaHandler schemaHandler;

    public SchemaHandlerTest() {
    }

    @Before
    public void setUp() throws Exception {
        // Built before every test, so no handler state carries between tests.
        schemaHandler = new ApacheHttpHandlerFactory(getIndexConnectionByCluster()).createSchemaHandler();
    }

    @Test
    public void testGetLiveSchema() throws Exception {
        collectionName = "newCollection6";
        SchemaResponse response = schemaHandler.getSchema(collectionName);
        Assert.assertNotNull(response);
        Assert.assertNotNull(response.getSchema());
    }

    @Test
    public void testGetNotExistSchema() throws Exception {
        // This name is expected to be absent from the cluster. The handler then returns a response
        // object with a null schema rather than throwing.
        collectionName = "newCollection100";
        SchemaResponse response = schemaHandler.getSchema(collectionName);
        Assert.assertNotNull(response);
        Assert.assertNull(response.getSchema());
    }

    @Test
    public void testCreateSchema() throws Exception {
        collectionName = "newCollection88";
        // Three shards with three fields; a successful create has an empty error message and
        // isSuccess true, and both are asserted.
        int shards = 3;
        List<Field> fields = new ArrayList<Field>();
        // Each Field takes a name, a type name lowered by BasicFieldType.getLowerCase, and three
        // flags that stay the same across all fields in these tests.
        Field field1 = new Field("col1", BasicFieldType.getLowerCase(BasicFieldType.Int), true, true, false);
        Field field2 = new Field("col3", BasicFieldType.getLowerCase(BasicFieldType.String), true, true, false);
        Field field3 = new Field("col2", BasicFieldType.getLowerCase(BasicFieldType.Double), true, true, false);
        fields.add(field1);
        fields.add(field2);
        fields.add(field3);
        CreateSchemaResponse response = schemaHandler.createSchema(collectionName, fields, shards);
        Assert.assertNotNull(response);
        Assert.assertTrue(response.getErrorMsg().isEmpty());
        Assert.assertTrue(response.isSuccess());
    }

    /**
     * Passes only if createSchema throws. Raising the shard count from 3 to 10 is the only change
     * from testCreateSchema, so the failure must come from the shard count.
     */
    @Test(expected = Exception.class)
    public void testCreateSchemaWithShardNumExceedLiveNodes() throws Exception {
        collectionName = "newCollection88";
        int shards = 10;
        List<Field> fields = new ArrayList<Field>();
        Field field1 = new Field("col1", BasicFieldType.getLowerCase(BasicFieldType.Int), true, true, false);
        Field field2 = new Field("col3", BasicFieldType.getLowerCase(BasicFieldType.String), true, true, false);
        Field field3 = new Field("col2", BasicFieldType.getLowerCase(BasicFieldType.Double), true, true, false);
        fields.add(field1);
        fields.add(field2);
        fields.add(field3);
        schemaHandler.createSchema(collectionName, fields, shards);
    }

    @Test
    public void testAddFieldsWithSingleField() throws Exception {
        collectionName = "newCollection88";
        List<Field> fields = new ArrayList<Field>();
        // Adds new_field1, the same name that testAddFieldsWithADuplicateField re-adds and expects
        // to be rejected.
        Field field1 = new Field("new_field1", BasicFieldType.getLowerCase(BasicFieldType.Int), true, true, false);
        fields.add(field1);
        AddFieldResponse response = schemaHandler.addFields(collectionName, fields);
        Assert.assertNotNull(response);
        Assert.assertNull(response.getError());
    }

    @Test
    public void testAddFieldsWithMultipleField() throws Exception {
        collectionName = "newCollection88";
        List<Field> fields = new ArrayList<Field>();
        Field field1 = new Field("test", BasicFieldType.getLowerCase(BasicFieldType.String), true, true, false);
        // A hyphenated name is included alongside a plain one, and both must be accepted in a
        // single call for getError to be null.
        Field field2 = new Field("sell-by", BasicFieldType.getLowerCase(BasicFieldType.String), true, true, false);
        fields.add(field1);
        fields.add(field2);
        AddFieldResponse response = schemaHandler.addFields(collectionName, fields);
        Assert.assertNotNull(response);
        Assert.assertNull(response.getError());
    }

    @Test
    public void testAddFieldsWithADuplicateField() throws Exception {
        collectionName = "newCollection88";
        List<Field> fields = new ArrayList<Field>();
        Field field1 = new Field("new_field1", BasicFieldType.getLowerCase(BasicFieldType.Int), true, true, false);
        fields.add(field1);
        // Success here means the server returned an error object. The printed message and code let
        // the duplicate rejection be inspected.
        AddFieldResponse response = schemaHandler.addFields(collectionName, fields);
        Assert.assertNotNull(response);
        Assert.assertNotNull(response.getError());
        System.out.println(response.getError().getMsg());
        System.out.println(response.getError().getCode());
    }

    @Test
    public void testDeleteSchema() throws Exception {
        // Deleting a collection that exists must yield a response with no error.
        collectionName = "testSolrTargetCollection2";
        DeleteSchemaResponse response = schemaHandler.deleteSchema(collectionName);
        Assert.assertNotNull(response);
        Assert.assertNull(response.getError());
    }

    @Test
    public void testDeleteNotExistSchema() throws Exception {
        collectionName = "notExistCollection";
        // Deleting an absent collection must not throw; the failure is reported through a non-null
        // error on the response.
        DeleteSchemaResponse response = schemaHandler.deleteSchema(collectionName);
        Assert.assertNotNull(response);
        Assert.assertNotNull(response.getError());
        System.out.println(response.getError().getMsg());
        System.out.println(response.getError().getCode());
    }

}
