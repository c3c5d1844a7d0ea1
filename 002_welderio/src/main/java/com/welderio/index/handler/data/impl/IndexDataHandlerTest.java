/*
 * Exercises the index data handler against a live cluster reached through the suite's connection:
 * counting and querying collections, importing CSV files, updating rows and deleting fields. JUnit
 * builds a fresh instance for each test method, so the constructor creates a new handler every
 * time. Each test sets the collectionName field first and then calls the handler. Queries are
 * described as a post-order sequence of conditions and operators pushed onto a QueryParameter.
 * Results are judged through the response and error parts of the returned beans, and the
 * failing-import tests also print the error's code, message and trace.
 */
package com.welderio.index.handler.data.impl;

import com.welderio.index.AbstractSuit;
import com.welderio.index.handler.ApacheHttpHandlerFactory;
import com.welderio.index.handler.data.IIndexDataHandler;
import com.welderio.index.handler.data.bean.CreateIndexResponse;
import com.welderio.index.handler.data.bean.FieldValue;
import com.welderio.index.handler.data.bean.Id;
import com.welderio.index.handler.data.bean.IndexQueryResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.solr.index.AtomicUpdateValueStrategy;
import com.welderio.index.solr.query.QueryCondition;
import com.welderio.index.solr.query.QueryOperator;
import com.welderio.index.solr.query.QueryParameter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class IndexDataHandlerTest extends AbstractSuit {

	/**
	 * Starts null in each fresh instance; every test assigns it before its first handler call.
	 */
	private String collectionName = null;
	/**
	 * Data handler made by the factory from the suite's cluster connection; assigned once in the
	 * constructor and used by every test of the instance.
	 */
	private IIndexDataHandler indexDataHandler = null;
	
	/**
	 * A failure to build the handler fails each test with its real cause.
	 */
	public IndexDataHandlerTest() {
		try {
			indexDataHandler = new ApacheHttpHandlerFactory(
					AbstractSuit.getIndexConnectionByCluster()).createIndexDataHandler();
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapping in an unchecked exception lets the constructor fail without declaring it,
			// after the stack trace is printed.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Empty, because all shared setup is done in the constructor.
	 */
	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testCount() throws Exception{
		collectionName = "longKey5e";
		QueryParameter queryParameter = new QueryParameter();
		// A "*" field with a "*" value under EQ is the match-all condition these tests use.
		QueryCondition cond1 = new QueryCondition("*", "*", QueryCondition.Operator.EQ);
		queryParameter.pushPostOrderQueryElement(cond1);
		long count = indexDataHandler.count(collectionName, queryParameter);
		Assert.assertNotNull(count);
		// The expected total is exact, so this passes only against a collection holding exactly
		// 100000000 documents.
		Assert.assertEquals(count, 100000000L);
	}

	@Test
	public void testQueryAll() throws Exception{
		collectionName = "newCollection6" ;
		QueryParameter queryParameter = new QueryParameter() ;
		QueryCondition cond1 = new QueryCondition("*", "*", QueryCondition.Operator.EQ) ;
		queryParameter.pushPostOrderQueryElement(cond1) ;
		IndexQueryResponse response = indexDataHandler.query(collectionName , queryParameter) ;
		Assert.assertNotNull(response) ;
		Assert.assertNotNull(response.getResponse()) ;
		// A successful query is expected to carry a response body and no error.
		Assert.assertNull(response.getError()) ;
	}
	
	@Test
	public void testQueryWithSingleCondition() throws Exception{
		collectionName = "newCollection6" ;
		QueryParameter queryParameter = new QueryParameter() ;
		// Same shape as the match-all query, but filtering on one field with value "3".
		QueryCondition cond1 = new QueryCondition("col1", "3", QueryCondition.Operator.EQ) ;
		queryParameter.pushPostOrderQueryElement(cond1) ;
		IndexQueryResponse response = indexDataHandler.query(collectionName , queryParameter) ;
		Assert.assertNotNull(response) ;
		Assert.assertNotNull(response.getResponse()) ;
		Assert.assertNull(response.getError()) ;
	}
	
	@Test
	public void testQueryWithMultpleCondition() throws Exception{
		collectionName = "newCollection6" ;
		QueryParameter queryParameter = new QueryParameter() ;
		QueryCondition cond1 = new QueryCondition("col1", "3", QueryCondition.Operator.EQ) ;
		QueryCondition cond2 = new QueryCondition("test", "g", QueryCondition.Operator.EQ) ;
		QueryOperator operator1 = new QueryOperator(QueryOperator.Operator.AND) ;
		// Post-order: both conditions are pushed first and the AND operator last, so the operator
		// joins cond1 and cond2.
		queryParameter.pushPostOrderQueryElement(cond1) ;
		queryParameter.pushPostOrderQueryElement(cond2) ;
		queryParameter.pushPostOrderQueryElement(operator1) ;
		IndexQueryResponse response = indexDataHandler.query(collectionName , queryParameter) ;
		Assert.assertNotNull(response) ;
		Assert.assertNotNull(response.getResponse()) ;
		Assert.assertNull(response.getError()) ;
	}

	@Test
	public void testQueryWithAllField() throws Exception{
		collectionName = "newCollection88" ;
		// The "*" constructor argument is what sets this apart from the single-condition query,
		// besides the collection and the id field.
		QueryParameter queryParameter = new QueryParameter("*") ;
		QueryCondition cond1 = new QueryCondition("id", "4", QueryCondition.Operator.EQ) ;
		queryParameter.pushPostOrderQueryElement(cond1) ;
		IndexQueryResponse response = indexDataHandler.query(collectionName , queryParameter) ;
		Assert.assertNotNull(response) ;
		Assert.assertNotNull(response.getResponse()) ;
		Assert.assertNull(response.getError()) ;
	}
	
	
	@Test
	public void testQueryWithUndefinedColumn() throws Exception{
		collectionName = "newCollection6" ;
		QueryParameter queryParameter = new QueryParameter() ;
		// col111 is expected to be unknown to the schema, so the handler should return an error
		// and no response body.
		QueryCondition cond1 = new QueryCondition("col111", "3", QueryCondition.Operator.EQ) ;
		queryParameter.pushPostOrderQueryElement(cond1) ;
		IndexQueryResponse response = indexDataHandler.query(collectionName , queryParameter) ;
		Assert.assertNotNull(response) ;
		Assert.assertNull(response.getResponse()) ;
		Assert.assertNotNull(response.getError()) ;
	}
	
	@Test
	public void testQueryWithNotExistCollection() throws Exception{
		// For a missing collection both response and error are expected to be null, unlike the
		// undefined-column case, where the error is set.
		collectionName = "newCollection1000000" ;
		QueryParameter queryParameter = new QueryParameter() ;
		QueryCondition cond1 = new QueryCondition("col1", "3", QueryCondition.Operator.EQ) ;
		QueryCondition cond2 = new QueryCondition("test", "g", QueryCondition.Operator.EQ) ;
		QueryOperator operator1 = new QueryOperator(QueryOperator.Operator.AND) ;
		queryParameter.pushPostOrderQueryElement(cond1) ;
		queryParameter.pushPostOrderQueryElement(cond2) ;
		queryParameter.pushPostOrderQueryElement(operator1) ;
		IndexQueryResponse response = indexDataHandler.query(collectionName , queryParameter) ;
		Assert.assertNotNull(response) ;
		Assert.assertNull(response.getResponse()) ;
		Assert.assertNull(response.getError()) ;
	}
	
	@Test
	public void testCreateIndexWithAllFields() throws Exception {
		collectionName = "newCollection6";
		String filePath = "/home/user1/solr-4.10.2/testuser/data/newCollection6.csv";
		String fieldNames = "*" ;
		// fieldNames is "*" here, while the next test names the columns one by one.
		CreateIndexResponse response = indexDataHandler.importIndex(collectionName, fieldNames, filePath) ;
		Assert.assertNotNull(response);
		Assert.assertNull(response.getError());
	}

	
	@Test
	public void testCreateIndexWithSpecifiedFields() throws Exception {
		collectionName = "newCollection6";
		String filePath = "/home/user1/solr-4.10.2/testuser/data/newCollection6.csv";
		// A comma-separated list of column names, starting with id.
		String fieldNames = "id,col1,col2,test,sell-by";
		CreateIndexResponse response = indexDataHandler.importIndex(collectionName, fieldNames, filePath) ;
		Assert.assertNotNull(response);
		Assert.assertNull(response.getError());
	}

	@Test
	public void testCreateIndexWithoutSpecifiedRowKey() throws Exception {
		collectionName = "newCollection6";
		String filePath = "/home/user1/solr-4.10.2/testuser/data/newCollection6.csv";
		// Same list as before but with xxx in place of id; the test expects the import to report
		// an error.
		String fieldNames = "xxx,col1,col2,test,sell-by";
		CreateIndexResponse response = indexDataHandler.importIndex(collectionName, fieldNames, filePath);
		Assert.assertNotNull(response);
		Assert.assertNotNull(response.getError());
		System.out.println(response.getError().getCode());
		System.out.println(response.getError().getMsg());
		System.out.println(response.getError().getTrace());
	}

	@Test
	public void testCreateIndexWithANotExistFile() throws Exception {
		collectionName = "newCollection6";
		String filePath = "/home/user1/solr-4.10.2/testuser/data/file-not-found.csv";
		String fieldNames = "*";
		// A missing file must come back as an error inside the response; a thrown exception would
		// fail the test.
		CreateIndexResponse response = indexDataHandler.importIndex(collectionName, fieldNames, filePath);
		Assert.assertNotNull(response);
		Assert.assertNotNull(response.getError());
		System.out.println(response.getError().getCode());
		System.out.println(response.getError().getMsg());
		System.out.println(response.getError().getTrace());
	}
	
	@Test
	public void testUpdateIndexBySolrJ() throws Exception {
		collectionName = "newCollection88";
        // Each inner list is one document as field/value pairs, and both rows carry an id.
        List<List<FieldValue>> rows = new ArrayList<List<FieldValue>>();
        //id:1,col1:3,col2:4
        List<FieldValue> aRow1 = new ArrayList<FieldValue>();
        FieldValue fv1 = new FieldValue("id" , "1") ;
        FieldValue fv2 = new FieldValue("col1" , "3") ;
        FieldValue fv3 = new FieldValue("col2" , "4") ;
        aRow1.add(fv1);
        aRow1.add(fv2);
        aRow1.add(fv3);
        rows.add(aRow1);
        
        //id:2,col1:33,col2:72
        List<FieldValue> aRow2 = new ArrayList<FieldValue>();
        FieldValue fv4 = new FieldValue("id" , "2") ;
        FieldValue fv5 = new FieldValue("col1" , "33") ;
        FieldValue fv6 = new FieldValue("col2" , "72") ;
        aRow2.add(fv4);
        aRow2.add(fv5);
        aRow2.add(fv6);
        rows.add(aRow2);
        
		// Nothing is asserted; the test passes as long as the call does not throw.
		indexDataHandler.updateIndexBySolrJ(collectionName, rows,new AtomicUpdateValueStrategy()) ;
	}
	
	@Test
	public void testUpdateIndexByREST() throws Exception {
		collectionName = "newCollection88";
        List<List<FieldValue>> rows = new ArrayList<List<FieldValue>>();
        //id:1,col1:3,col2:4
        List<FieldValue> aRow1 = new ArrayList<FieldValue>();
        FieldValue fv1 = new FieldValue("id" , "1") ;
        FieldValue fv2 = new FieldValue("col1" , "3") ;
        FieldValue fv3 = new FieldValue("col2" , "4") ;
        aRow1.add(fv1);
        aRow1.add(fv2);
        aRow1.add(fv3);
        rows.add(aRow1);
        
        //id:2,col1:33,col2:72
        List<FieldValue> aRow2 = new ArrayList<FieldValue>();
        FieldValue fv4 = new FieldValue("id" , "2") ;
        FieldValue fv5 = new FieldValue("col1" , "33") ;
        FieldValue fv6 = new FieldValue("col2" , "72") ;
        aRow2.add(fv4);
        aRow2.add(fv5);
        aRow2.add(fv6);
        rows.add(aRow2);
        
		// Same two rows as the SolrJ test, but this variant returns a response whose error must be
		// null.
		CreateIndexResponse response = indexDataHandler.updateIndexByREST(collectionName, rows,new AtomicUpdateValueStrategy()) ;
		Assert.assertNotNull(response) ;
		Assert.assertNull(response.getError()) ;
	}
	
	@Test
	public void testDeleteIndexBySolrJ() throws Exception {
		collectionName = "newCollection6" ;
		// Field names col2 and sell-by are sent together with the single id "5".
		List<Field> fields = new ArrayList<Field>() ;
		Field col1 = new Field("col2") ;
		Field col2 = new Field("sell-by") ;
		fields.add(col1) ;
		fields.add(col2) ;
		
		List<Id> ids = new ArrayList<Id>() ;
		ids.add(new Id("5")) ;
		// As in the SolrJ update test, nothing is asserted, so only an exception fails it.
		indexDataHandler.deleteMultiIndexField(collectionName, fields, ids ,new AtomicUpdateValueStrategy()) ;
	}
	
}
