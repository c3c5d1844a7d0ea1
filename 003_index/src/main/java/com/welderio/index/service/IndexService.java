/*
 * Offers row-level index operations on a collection, keyed by document id, on top of a data
 * handler made by the HTTP handler factory: id lookups, single-row create or atomic update, field
 * deletion, file imports and MapReduce index jobs. The row lookups each push one equality
 * condition on the id field and treat id and _version_ as bookkeeping rather than row data.
 * deleteFields pages through the whole collection, draining a queue that a streaming callback
 * fills until a poison document arrives, and sends one field delete per page for the ids it
 * collected.
 */
package com.welderio.index.service;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.ApacheHttpHandlerFactory;
import com.welderio.index.handler.data.IIndexDataHandler;
import com.welderio.index.handler.data.bean.CreateIndexResponse;
import com.welderio.index.handler.data.bean.FieldValue;
import com.welderio.index.handler.data.bean.Id;
import com.welderio.index.handler.data.bean.IndexQueryResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.Schema;
import com.welderio.index.solr.index.AbstractValueBuildStrategy;
import com.welderio.index.solr.index.AtomicUpdateValueStrategy;
import com.welderio.index.solr.index.HareIndexStreamingCallback;
import com.welderio.index.solr.index.IndexMRDriver;
import com.welderio.index.solr.index.OverrideAllValueStrategy;
import com.welderio.index.solr.index.PoisonDoc;
import com.welderio.index.solr.query.QueryCondition;
import com.welderio.index.solr.query.QueryParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class IndexService {
	/**
	 * Built once in the constructor and used by every query, update and delete here.
	 */
	private IIndexDataHandler indexHandler;
	/**
	 * Kept so each MapReduce driver can be given the same connection info.
	 */
	private IndexConnectionInfo indexConnection;

	public IndexService(IndexConnectionInfo indexConnection) {
		this.indexConnection = indexConnection;
		indexHandler = new ApacheHttpHandlerFactory(indexConnection).createIndexDataHandler();
	}

	/**
	 * True only when some matching document has exactly the two fields id and _version_, i.e. the
	 * row is indexed with no column values; a document with id, _version_ and name gives false,
	 * and so does no match at all.
	 */
	public boolean isRowOnlyExistId(String collectionName, String rowKey) throws Exception {
		boolean isRowOnlyExistId = false;
		QueryParameter queryParameter = new QueryParameter();
		QueryCondition cond1 = new QueryCondition("id", rowKey, QueryCondition.Operator.EQ);
		queryParameter.pushPostOrderQueryElement(cond1);
		SolrDocumentList doc = indexHandler.queryDocument(collectionName, queryParameter);

		for (int i = 0; i < doc.size(); i++) {
			Collection<String> fieldNames = doc.get(i).getFieldNames();
			// index only has id and version fields
			if (fieldNames.size() == 2 && fieldNames.contains("id") && fieldNames.contains("_version_")) {
				isRowOnlyExistId = true;
				break;
			}
		}

		return isRowOnlyExistId;
	}

	/**
	 * Collects every field except id and _version_ from the matching documents as name/value
	 * pairs, passing each name through Field.decodeHBaseFeildName; values go through
	 * String.valueOf, so a multi-valued field comes out as the list's text, e.g. [a, b].
	 */
	public List<FieldValue> queryDoc(String collectionName, String rowKey) throws Exception {
		QueryParameter queryParameter = new QueryParameter();
		QueryCondition cond1 = new QueryCondition("id", rowKey, QueryCondition.Operator.EQ);
		queryParameter.pushPostOrderQueryElement(cond1);
		List<FieldValue> fieldValue = new ArrayList<FieldValue>();
		SolrDocumentList doc = indexHandler.queryDocument(collectionName, queryParameter);

		for (int i = 0; i < doc.size(); i++) {
			Collection<String> fieldNames = doc.get(i).getFieldNames();
			for (String fieldName : fieldNames) {
				if (!fieldName.equals("id")) {
					if (!fieldName.equals("_version_")) {
						FieldValue fv = new FieldValue();
						fv.setFieldName(Field.decodeHBaseFeildName(fieldName));
						fv.setValue(String.valueOf(doc.get(i).getFieldValue(fieldName)));
						fieldValue.add(fv);
					}
				}
			}
		}
		return fieldValue;
	}

	public IndexQueryResponse queryIndex(String collectionName, QueryParameter queryParameter) throws Exception {
		return indexHandler.query(collectionName, queryParameter);
	}

	// if there's any column exist by rowKey, return true; return false is vice
	// versa.
	public boolean isRowExist(String collectionName, String rowKey) throws Exception {
		QueryParameter queryParameter = new QueryParameter();
		QueryCondition cond1 = new QueryCondition("id", rowKey, QueryCondition.Operator.EQ);
		queryParameter.pushPostOrderQueryElement(cond1);
		SolrDocumentList doc = indexHandler.queryDocument(collectionName, queryParameter);

		// Any match counts, including a document with only id and _version_, so this is true
		// whenever isRowOnlyExistId is.
		return doc.size() > 0;
	}

	/**
	 * Wraps the row in a one-element list for the batch SolrJ update; the only difference from
	 * updateIndex is OverrideAllValueStrategy instead of AtomicUpdateValueStrategy.
	 */
	public void createIndex(String collectionName, List<FieldValue> row) throws Exception {
		List<List<FieldValue>> rows = new ArrayList<List<FieldValue>>();
		rows.add(row);

		indexHandler.updateIndexBySolrJ(collectionName, rows, new OverrideAllValueStrategy());
	}

	public void updateIndex(String collectionName, List<FieldValue> row) throws Exception {
		List<List<FieldValue>> rows = new ArrayList<List<FieldValue>>();
		rows.add(row);

		indexHandler.updateIndexBySolrJ(collectionName, rows, new AtomicUpdateValueStrategy());
	}

	/**
	 * Joins the field names with Schema.concatFields and hands them to the handler's import along
	 * with the file path.
	 */
	public CreateIndexResponse createIndexViaSolrImport(String collectionName, List<Field> fields, String filePath)
			throws Exception {
		String fieldNames = Schema.concatFields(fields);

		return indexHandler.importIndex(collectionName, fieldNames, filePath);
	}

	/**
	 * A field map without an id field is rejected before any driver is built, so no MapReduce job
	 * starts for input that cannot be keyed.
	 */
	public void updateIndexFromDiskViaMapReduce(Connection connection, String hdfsPath, String collectionName,
			String separator, Map<Field, Integer> field2position, String jarPath) throws Exception {
		boolean containIdField = false;
		Set<Field> fields = field2position.keySet();
		for (Field field : fields) {
			if (field.getName().equals("id")) {
				containIdField = true;
				break;
			}
		}

		if (!containIdField) {
			throw new Exception("Update document is missing mandatory uniqueKey field");
		}

		IndexMRDriver driver = new IndexMRDriver(connection, indexConnection, jarPath);
		driver.createIndexFromHDFS(hdfsPath, collectionName, separator, field2position);
	}

	/**
	 * The collection name fills both of the driver's first two name arguments; each call builds a
	 * new driver with this service's connection info.
	 */
	public void updateIndexFromHBaseViaMapReduce(Connection connection, String collectionName, List<Field> fields,
			String jarPath) throws ClassNotFoundException, IOException, InterruptedException {
		IndexMRDriver driver = new IndexMRDriver(connection, indexConnection, jarPath);
		driver.updateIndexFromHBase(collectionName, collectionName, fields);
	}

	/**
	 * Same pattern as updateIndexFromHBaseViaMapReduce, but calls the driver's create path.
	 */
	public void createIndexFromHBaseViaMapReduce(Connection connection, String collectionName, List<Field> fields,
			String jarPath) throws ClassNotFoundException, IOException, InterruptedException {
		IndexMRDriver driver = new IndexMRDriver(connection, indexConnection, jarPath);
		driver.createIndexFromHBase(collectionName, collectionName, fields);
	}

	public void deleteIndex(String collectionName, String id) throws Exception {
		indexHandler.deleteRowIndex(collectionName, id);
	}

	/**
	 * Deletes one field from the document with the given id using the atomic update strategy.
	 */
	public void deleteFieldByIndex(String collectionName, String id, Field field) throws Exception {
		AbstractValueBuildStrategy atomicUpdateValueStrategy = new AtomicUpdateValueStrategy();
		indexHandler.deleteSingleIndexField(collectionName, id, field, atomicUpdateValueStrategy);
	}

	/**
	 * Match is by substring, so wildcard "a" also removes fields such as "data" and "name"; id and
	 * _version_ are never removed.
	 */
	public void deleteWildCardFieldByIndex(String collectionName, String id, Field wildCardField) throws Exception {
		AbstractValueBuildStrategy atomicUpdateValueStrategy = new AtomicUpdateValueStrategy();
		QueryParameter queryParameter = new QueryParameter();
		QueryCondition cond1 = new QueryCondition("id", id, QueryCondition.Operator.EQ);
		queryParameter.pushPostOrderQueryElement(cond1);
		SolrDocumentList doc = indexHandler.queryDocument(collectionName, queryParameter);

		for (int i = 0; i < doc.size(); i++) {
			Collection<String> fieldNames = doc.get(i).getFieldNames();
			for (String fieldName : fieldNames) {

				// Each matching field is a separate deleteSingleIndexField call, so a document
				// with three matching fields gets three calls.
				if (fieldName.indexOf(wildCardField.getName()) != -1 && !fieldName.equals("id") && !fieldName.equals("_version_")) {

					indexHandler.deleteSingleIndexField(collectionName, id, new Field(fieldName),
							atomicUpdateValueStrategy);
				}
			}

		}
	}

	/**
	 * Removes the given fields from each document holding at least one of them, reading the
	 * collection in pages of 500000 documents.
	 */
	public void deleteFields(String collectionName, List<Field> fields) throws Exception {
		AtomicUpdateValueStrategy atomicUpdateValueStrategy = new AtomicUpdateValueStrategy();
		QueryParameter queryParameter = new QueryParameter("*");
		QueryCondition cond1 = new QueryCondition("*", "*", QueryCondition.Operator.EQ);
		queryParameter.pushPostOrderQueryElement(cond1);

		// The * equal to * condition is used first to count the collection and then, with start
		// and rows set, to stream each page.
		long count = indexHandler.count(collectionName, queryParameter);

		int range = 500000;

		// With count 1200000 the pages start at 0, 500000 and 1000000; because of <=, a count of 0
		// still runs one page, and a count of 500000 runs pages at 0 and 500000.
		for (int i = 0; i <= count; i += range) {
			queryParameter.setRows(range);
			queryParameter.setStart(i);

			BlockingQueue<SolrDocument> tmpQueue = new LinkedBlockingQueue<SolrDocument>();
			// A new queue per page; the callback is also given i + range, the offset just past
			// this page (500000 for the first).
			HareIndexStreamingCallback callback = new HareIndexStreamingCallback(tmpQueue, i + range);

			indexHandler.streamingQuery(collectionName, queryParameter, callback);

			SolrDocument tmpDoc;
			List<Id> indexs = new ArrayList<Id>();

			while (true) {
				// take() blocks until the callback delivers a document, so the loop ends only when
				// a PoisonDoc arrives; a non-empty poison document is still checked like any other
				// before the break.
				tmpDoc = tmpQueue.take();

				if (!tmpDoc.isEmpty()) {
					boolean necessary2Update = false;

					// Scanning stops at the first listed field the document contains, since one is
					// enough to need the update.
					for (Iterator<Field> fieldIterator = fields.iterator(); fieldIterator
							.hasNext() && !necessary2Update;) {
						Field field = fieldIterator.next();
						necessary2Update = necessary2Update || tmpDoc.containsKey(field.getName());
					}

					if (necessary2Update) {
						// Only the id is kept; the delete for this page goes out as one batch once
						// the queue is drained.
						indexs.add(new Id((String) tmpDoc.getFieldValue("id")));
					}
				}
				if (tmpDoc instanceof PoisonDoc) {// last one
					break;
				}
			}

			if (!indexs.isEmpty()) {
				indexHandler.deleteMultiIndexField(collectionName, fields, indexs, atomicUpdateValueStrategy);
			}

			// Stops paging as soon as the callback reports it has seen all data, even if i has not
			// yet passed count.
			if (callback.reachAllData()) {
				// Releases the handler's streaming client; the next call starts a new one.
				indexHandler.close();
				break;
			}
		}
	}
}
