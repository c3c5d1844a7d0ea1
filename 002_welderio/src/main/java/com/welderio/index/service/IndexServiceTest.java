/*
 * Integration tests for IndexService against a live cluster, each calling one service method on a
 * fixed collection. Each test catches any exception, prints its stack trace, and turns it into
 * Assert.fail with the message, so errors show up as failures. Passing depends on the server's
 * existing data: specific documents, ids and fields must already be present or absent as the
 * assertions assume.
 */
package com.welderio.index.service;

import com.welderio.index.AbstractSuit;
import com.welderio.index.handler.data.bean.CreateIndexResponse;
import com.welderio.index.handler.data.bean.FieldValue;
import com.welderio.index.handler.data.bean.Id;
import com.welderio.index.handler.data.bean.IndexQueryResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.solr.query.QueryCondition;
import com.welderio.index.solr.query.QueryParameter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class IndexServiceTest extends AbstractSuit {

    private IndexService indexService;

    /**
     * JUnit 4 creates a new instance for each test method, so every test gets its own service and
     * handler.
     */
    public IndexServiceTest() throws Exception {
        indexService = new IndexService(getIndexConnectionByCluster());
    }

    @Before
    public void setUp() throws Exception {
    }

    @Test
    public void testQuery() {
        String collectionName = "newCollection6";
        QueryParameter queryParameter = new QueryParameter();
        QueryCondition cond1 = new QueryCondition("col1", "5", QueryCondition.Operator.EQ);
        queryParameter.pushPostOrderQueryElement(cond1);

        try {
            IndexQueryResponse response = indexService.queryIndex(collectionName, queryParameter);
            Assert.assertNotNull(response);
            Assert.assertNull(response.getError());
            Assert.assertNotNull(response.getResponse());
            // Expects exactly two matches for col1 = 5, in the order id "6" then "2". The docs are
            // cast to Id to read their ids.
            Assert.assertEquals(response.getResponse().getDocs().size(), 2);
            Assert.assertEquals(((Id) response.getResponse().getDocs().get(0)).getId(), "6");
            Assert.assertEquals(((Id) response.getResponse().getDocs().get(1)).getId(), "2");
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void testCreateIndexBySolrImport() {

        String collectionName = "newCollection6";
        String filePath = "/home/user1/solr-4.10.2/sampleuser/data/newCollection6.csv";

        String fieldNames = "*";
        List<Field> fields = new ArrayList<Field>();
        // A single Field named "*" is handed to Schema.concatFields to form the import's field
        // list.
        fields.add(new Field(fieldNames));

        try {
            CreateIndexResponse response = indexService.createIndexViaSolrImport(collectionName, fields, filePath);
            Assert.assertNotNull(response);
            Assert.assertNull(response.getError());
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }

    }

    @Test
    public void testCreateIndex() {
        String collectionName = "sample112233";
        List<FieldValue> row = new ArrayList<FieldValue>();
        // The id is "T" plus the current time in milliseconds, so repeated runs add new documents
        // instead of overwriting one.
        FieldValue id = new FieldValue("id", "T" + System.currentTimeMillis());
        FieldValue col1 = new FieldValue("cf:column1", String.valueOf(5));
        FieldValue col2 = new FieldValue("cf:column3", String.valueOf(1));
        row.add(id);
        row.add(col1);
        row.add(col2);
        try {
            indexService.createIndex(collectionName, row);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void testUpdateIndex() {
        String collectionName = "newCollection88";
        List<FieldValue> row = new ArrayList<FieldValue>();
        FieldValue id = new FieldValue("id", "2");
        FieldValue col1 = new FieldValue("col1", String.valueOf(38));
        FieldValue col2 = new FieldValue("col2", String.valueOf(77));
        row.add(id);
        row.add(col1);
        row.add(col2);
        try {
            // Calls createIndex, so the override strategy is used for this row.
            indexService.createIndex(collectionName, row);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void testDeleteIndex() {
        String collectionName = "newCollection88";
        try {
            // Deletes by a fixed id; the test passes whenever deleteIndex does not throw.
            indexService.deleteIndex(collectionName, "T1425608823444");
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void testDeleteIndexWithFields() {
        String collectionName = "sample112233";
        List<Field> fields = new ArrayList<Field>();
        // deleteFields scans the whole collection and strips cf:column2 from every document that
        // has it.
        Field field1 = new Field("cf:column2");
        fields.add(field1);
        try {
            indexService.deleteFields(collectionName, fields);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void testIsRowOnlyExistId() {
        String collectionName = "newCollection5";
        try {
            // Row "123" must exist in newCollection5 with no fields other than id and _version_.
            Assert.assertTrue(indexService.isRowOnlyExistId(collectionName, "123"));
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void testIsRowExist() {
        String collectionName = "sample112233";
        try {
            // A rowkey with no document must make isRowExist return false rather than throw.
            Assert.assertFalse(indexService.isRowExist(collectionName, "i'am_a_not_exist_rowkey"));
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void testDeleteFieldByIndex() {

        String collectionName = "newCollection6";
        Field field = new Field("col1");
        String id = "999";
        try {
            indexService.deleteFieldByIndex(collectionName, id, field);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void testDeleteWildCardFieldByIndex() {

        String collectionName = "sample112233";
        // "cf" is matched as a substring, so every field of rowkey5 whose name contains it is
        // deleted.
        Field field = new Field("cf");
        String id = "rowkey5";
        try {
            indexService.deleteWildCardFieldByIndex(collectionName, id, field);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void testQueryDoc() {
        String collectionName = "longKey5e";
        String id = "AAC418075010_00010_______OXED204_________A_______________02yyMMddHHmmss0213456789_52503286";
        try {
            List<FieldValue> queryDoc = indexService.queryDoc(collectionName, id);
            Assert.assertNotNull(queryDoc);
            for (FieldValue fieldValue : queryDoc) {
                // Prints each decoded name/value pair; the only assertion is that the list is not
                // null.
                System.out.println(fieldValue.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }

    }

}
