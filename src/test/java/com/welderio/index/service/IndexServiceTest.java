/*
 * Exercises IndexService and the HTTP data handler against one collection created in the class
 * setup, with fields col1 and col2 under both cf1 and cf2. It covers creating, updating and
 * REST-writing documents, importing CSV files, and querying with post-order condition lists. It
 * also covers counting, streaming in pages, and deleting fields or whole documents. Documents are
 * read by ids unique to one test (the w, c, q and d prefixes). deleteFields, however, acts on the
 * whole collection.
 */
package com.welderio.index.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welderio.TestClusters;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.ApacheHttpHandlerFactory;
import com.welderio.index.handler.data.IIndexDataHandler;
import com.welderio.index.handler.data.bean.FieldValue;
import com.welderio.index.handler.data.bean.IndexQueryResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.solr.index.AtomicUpdateValueStrategy;
import com.welderio.index.solr.index.HareIndexStreamingCallback;
import com.welderio.index.solr.index.OverrideAllValueStrategy;
import com.welderio.index.solr.index.PoisonDoc;
import com.welderio.index.solr.query.QueryCondition;
import com.welderio.index.solr.query.QueryOperator;
import com.welderio.index.solr.query.QueryParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.solr.common.SolrDocument;
import org.junit.BeforeClass;
import org.junit.Test;

public class IndexServiceTest {

	static final String COLLECTION = "indexJob";
	/**
	 * Set once in the class setup and shared by every test, each of which builds its own
	 * IndexService from it.
	 */
	private static IndexConnectionInfo indexConnection;

	@BeforeClass
	public static void collection() throws Exception {
		indexConnection = TestClusters.get().indexConnection();
		IndexMapReduceTest.collection(COLLECTION, "cf1:col1", "cf1:col2", "cf2:col1", "cf2:col2");
	}

	/**
	 * The first argument is the id, and the rest are name/value pairs. For example, row("w1",
	 * "cf1:col1", "a") gives id=w1 and cf1:col1=a. A name with no value after it makes
	 * idNameValue[i + 1] run past the end of the array.
	 */
	static List<FieldValue> row(String... idNameValue) {
		List<FieldValue> row = new ArrayList<FieldValue>();
		row.add(new FieldValue("id", idNameValue[0]));
		for (int i = 1; i < idNameValue.length; i += 2) {
			row.add(new FieldValue(idNameValue[i], idNameValue[i + 1]));
		}
		return row;
	}

	static Map<String, String> doc(IndexService service, String id) throws Exception {
		return doc(service, COLLECTION, id);
	}

	/**
	 * A TreeMap sorts by field name, so toString is stable, for example {cf1:col1=a, cf1:col2=b}.
	 * None of the expected maps holds an id entry.
	 */
	static Map<String, String> doc(IndexService service, String collection, String id) throws Exception {
		Map<String, String> doc = new TreeMap<String, String>();
		for (FieldValue value : service.queryDoc(collection, id)) {
			doc.put(value.getFieldName(), value.getValue());
		}
		return doc;
	}

	/**
	 * A one-element post-order list holding a single id = value condition.
	 */
	static QueryParameter idIs(String id) {
		QueryParameter parameter = new QueryParameter();
		parameter.pushPostOrderQueryElement(new QueryCondition("id", id, QueryCondition.Operator.EQ));
		return parameter;
	}

	@Test
	public void createUpdateAndRestWrites() throws Exception {
		IndexService service = new IndexService(indexConnection);
		service.createIndex(COLLECTION, row("w1", "cf1:col1", "a", "cf1:col2", "b"));
		assertEquals("{cf1:col1=a, cf1:col2=b}", doc(service, "w1").toString());
		// updateIndex changes only the named field, so cf1:col2 keeps b.
		service.updateIndex(COLLECTION, row("w1", "cf1:col1", "a2"));
		assertEquals("{cf1:col1=a2, cf1:col2=b}", doc(service, "w1").toString());
		// createIndex on an existing id replaces the whole document, so cf1:col2 disappears.
		service.createIndex(COLLECTION, row("w1", "cf1:col1", "c"));
		assertEquals("{cf1:col1=c}", doc(service, "w1").toString());

		IIndexDataHandler handler = new ApacheHttpHandlerFactory(indexConnection).createIndexDataHandler();
		// the ATOMIC policy sends plain values (the document is replaced), OVERRIDE sends "set"
		List<List<FieldValue>> rows = Arrays.asList(row("w2", "cf1:col1", "x", "cf2:col1", "y"));
		// Status 0 in a Solr response header means success.
		assertEquals("0", handler.updateIndexByREST(COLLECTION, rows, new AtomicUpdateValueStrategy()).getResponseHeader().getStatus());
		rows = Arrays.asList(row("w2", "cf1:col1", "x2"));
		assertEquals("0", handler.updateIndexByREST(COLLECTION, rows, new OverrideAllValueStrategy()).getResponseHeader().getStatus());
		assertEquals("{cf1:col1=x2, cf2:col1=y}", doc(service, "w2").toString());
		// text beyond Latin-1 arrives whole, and a null value clears its field
		rows = Arrays.asList(row("w3", "cf1:col1", "名", "cf2:col1", "y"));
		handler.updateIndexByREST(COLLECTION, rows, new AtomicUpdateValueStrategy());
		rows = Arrays.asList(row("w3", "cf2:col1", null));
		handler.updateIndexByREST(COLLECTION, rows, new OverrideAllValueStrategy());
		assertEquals("{cf1:col1=名}", doc(service, "w3").toString());
		handler.close();
	}

	@Test
	public void importCsvFilesReadByTheServer() throws Exception {
		IndexService service = new IndexService(indexConnection);
		File all = File.createTempFile("all", ".csv");
		// The header row uses the encoded field name that getName returns, and the * field list
		// takes the columns as the header names them.
		Files.write(all.toPath(), ("id," + new Field("cf1:col1").getName() + "\nc1,v1\nc2,v2\n").getBytes(StandardCharsets.UTF_8));
		assertEquals("0", service.createIndexViaSolrImport(COLLECTION, Arrays.asList(new Field("*")), all.getPath())
				.getResponseHeader().getStatus());
		File subset = File.createTempFile("subset", ".csv");
		Files.write(subset.toPath(), "c3,v3\n".getBytes(StandardCharsets.UTF_8));
		// This file has no header, so the field list supplies the column names: c3 goes to id and
		// v3 to cf2:col2.
		service.createIndexViaSolrImport(COLLECTION, Arrays.asList(new Field("id"), new Field("cf2:col2")), subset.getPath());
		assertEquals("{cf1:col1=v2}", doc(service, "c2").toString());
		assertEquals("{cf2:col2=v3}", doc(service, "c3").toString());
	}

	@Test
	public void queriesCountsAndStreams() throws Exception {
		IndexService service = new IndexService(indexConnection);
		for (String id : new String[] {"q1", "q2", "q3"}) {
			service.createIndex(COLLECTION, row(id, "cf2:col2", "query"));
		}
		QueryParameter parameter = idIs("q1");
		// In post-order, the two conditions come before OR, so the tree reads id = q1 OR id = q3.
		parameter.pushPostOrderQueryElement(new QueryCondition("id", "q3", QueryCondition.Operator.EQ));
		parameter.pushPostOrderQueryElement(new QueryOperator(QueryOperator.Operator.OR));
		IndexQueryResponse response = service.queryIndex(COLLECTION, parameter);
		assertEquals(2, response.getResponse().getNumFound());
		// The second hit is q3, so the results arrive in the order q1, q3 here.
		assertEquals("q3", response.getResponse().getDocs().get(1).getId());
		// A missing collection comes back as a response with status 404, not as an exception.
		assertEquals("404", service.queryIndex("noSuchCollection", parameter).getResponseHeader().getStatus());
		// a value with a reserved character is sent whole, on the connection the 404 gave back
		service.createIndex(COLLECTION, row("q4", "cf1:col1", "x&y"));
		QueryParameter reserved = new QueryParameter();
		reserved.pushPostOrderQueryElement(new QueryCondition("cf1:col1", "x&y", QueryCondition.Operator.EQ));
		assertEquals("q4", service.queryIndex(COLLECTION, reserved).getResponse().getDocs().get(0).getId());

		IIndexDataHandler handler = new ApacheHttpHandlerFactory(indexConnection).createIndexDataHandler();
		QueryParameter all = new QueryParameter("*");
		all.pushPostOrderQueryElement(new QueryCondition("cf2:col2", "query", QueryCondition.Operator.EQ));
		// Three documents, q1 to q3, hold the value query in cf2:col2.
		assertEquals(3, handler.count(COLLECTION, all));
		all.setRows(2);
		LinkedBlockingQueue<SolrDocument> queue = new LinkedBlockingQueue<SolrDocument>();
		// With rows set to 2, the queue ends up with the two documents plus a closing PoisonDoc,
		// three entries in all, and reachAllData reports false.
		HareIndexStreamingCallback page = new HareIndexStreamingCallback(queue, 2);
		handler.streamingQuery(COLLECTION, all, page);
		assertEquals(3, queue.size());
		assertTrue(queue.toArray()[2] instanceof PoisonDoc);
		assertFalse(page.reachAllData());
		queue.clear();
		all.setStart(2);
		// Starting at offset 2 leaves only q3 followed by the marker, and this time reachAllData
		// reports true.
		HareIndexStreamingCallback last = new HareIndexStreamingCallback(queue, 4);
		handler.streamingQuery(COLLECTION, all, last);
		assertEquals("q3", queue.take().getFieldValue("id"));
		assertTrue(queue.take() instanceof PoisonDoc && last.reachAllData());
		// an empty result still ends with the marker
		handler.streamingQuery(COLLECTION, idIs("none"), new HareIndexStreamingCallback(queue, 10));
		assertTrue(queue.take() instanceof PoisonDoc);
		// the same handler streams another collection
		IndexService other = IndexMapReduceTest.collection("indexOther", "cf1:col1");
		other.createIndex("indexOther", row("o1", "cf1:col1", "other"));
		QueryParameter one = idIs("o1");
		one.setRows(1);
		handler.streamingQuery("indexOther", one, new HareIndexStreamingCallback(queue, 1));
		assertEquals("o1", queue.take().getFieldValue("id"));
		handler.close();
	}

	@Test
	public void deletes() throws Exception {
		IndexService service = new IndexService(indexConnection);
		service.createIndex(COLLECTION, row("d1", "cf1:col1", "a", "cf1:col2", "b", "cf2:col1", "c", "cf2:col2", "d"));
		service.createIndex(COLLECTION, row("d2", "cf1:col2", "e"));
		service.createIndex(COLLECTION, row("d3", "cf1:col1", "f"));
		// Drops one field from d1 by its exact name.
		service.deleteFieldByIndex(COLLECTION, "d1", new Field("cf1:col1"));
		// A Field named cf2 used as a wildcard removes both cf2 columns of d1.
		service.deleteWildCardFieldByIndex(COLLECTION, "d1", new Field("cf2"));
		assertEquals("{cf1:col2=b}", doc(service, "d1").toString());
		// d1 still holds cf1:col2, so it is not a row with only its id.
		assertFalse(service.isRowOnlyExistId(COLLECTION, "d1"));
		// a wildcard that only id and _version_ hold removes nothing
		service.deleteWildCardFieldByIndex(COLLECTION, "d2", new Field("i"));
		assertEquals("{cf1:col2=e}", doc(service, "d2").toString());

		// deleteFields acts on every document in the collection, so cf1:col2 goes from both d1 and
		// d2.
		service.deleteFields(COLLECTION, Arrays.asList(new Field("cf1:col2")));
		// the service stays usable for the next call
		service.deleteFields(COLLECTION, Arrays.asList(new Field("cf2:col1")));
		// The checks below go through a second service built from the same connection info.
		IndexService fresh = new IndexService(indexConnection);
		// d1 had only cf1:col2 left, so after its removal only the id remains.
		assertTrue(fresh.isRowOnlyExistId(COLLECTION, "d1"));
		// d2 still exists, but it has no field other than its id, which doc() leaves out.
		assertEquals(Collections.emptyMap(), doc(fresh, "d2"));
		assertEquals("{cf1:col1=f}", doc(fresh, "d3").toString());

		fresh.deleteIndex(COLLECTION, "d1");
		assertFalse(fresh.isRowExist(COLLECTION, "d1"));
		assertTrue(fresh.isRowExist(COLLECTION, "d2"));
		// Querying a deleted id still returns a response without an error.
		assertNull(fresh.queryIndex(COLLECTION, idIs("d1")).getError());
	}
}
