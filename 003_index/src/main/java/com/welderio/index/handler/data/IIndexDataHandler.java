package com.welderio.index.handler.data;

import com.welderio.index.handler.data.bean.CreateIndexResponse;
import com.welderio.index.handler.data.bean.FieldValue;
import com.welderio.index.handler.data.bean.Id;
import com.welderio.index.handler.data.bean.IndexQueryResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.solr.index.AbstractValueBuildStrategy;
import com.welderio.index.solr.query.QueryParameter;

import java.io.Closeable;
import java.util.List;

import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.common.SolrDocumentList;

/**
 * 
 * handler for data operation, include:
 *  1. query
 *  2. stream query
 *  3. import data file to index
 *  4. update: override or remove index
 *  5. delete a row or multi-index fields
 */
public interface IIndexDataHandler extends Closeable{
	
	/**
	 * Path segments and query-string keys used to build REST URLs of the form
	 * solrHome/collection/segment?key=value&key=value.
	 */
	public static final String SELECT_URL_PREFIX = "select";
	public static final String CREATE_INDEX_UPDATE_URL_PREFIX ="update";
	public static final String CREATE_INDEX_CSV_URL_PREFIX = "update/csv";
	
	public static final String Q_PARAM = "q=";
	public static final String WT_PARAM = "wt=";
	public static final String FL_PARAM = "fl=";
	public static final String INDENT_PARAM = "indent=";
	
	public static final String STREAM_FILE_PARAM = "stream.file=";
	public static final String STREAM_TYPE_PARAM = "stream.contentType=";
	
	/**
	 * The fieldnames parameter is only appended when the caller imports a subset of columns.
	 */
	public static final String FIELDNAMES_PARAM = "fieldnames=";
	public static final String COMMIT_PARAM = "commit=";
	
	/*-------------------------queries-----------------------------*/
	public IndexQueryResponse query(String collection, QueryParameter queryParams) throws Exception;

	/**
	 * Query execution is only initialized and the response is streaming in.
	 * The iteration happens inside the callback for each parsed row analog to sax.
	 * 
	 * @param collectionName
	 * @param queryParameter
	 * @param callback will be invoked for each value in the response.
	 */
	public void streamingQuery(String collectionName, QueryParameter queryParameter, StreamingResponseCallback callback) throws Exception;

	/**
	 * return total number of found results of a query.
	 * The method actually sends a query with zero row, for better performance.
	 * @param collectionName
	 * @param queryParams
	 * @return total number of found results of a query
	 * @throws Exception
	 */
	public long count(String collectionName, QueryParameter queryParams) throws Exception;

	/**
	 * Runs a query and returns the matching documents.
	 * 
	 * @param collectionName
	 * @param queryParameter
	 * @return the document list of the response.
	 */
	public SolrDocumentList queryDocument(String collectionName, QueryParameter queryParameter) throws Exception;
	
	
	/*-------------------------create/update index-----------------------------*/
	/**
	 *
	 * @param collection create index collection name.
	 * @param fieldNames fieldNames which will import to index server.
	 * @param filePath 
	 * @return create index response bean
	 * @throws Exception
	 */
	public CreateIndexResponse importIndex(String collection, String fieldNames, String filePath) throws Exception;

	/**
	 * Adds each row as a document through SolrJ, then commits once after all rows; fields other
	 * than id go through the value builder.
	 */
	public void updateIndexBySolrJ(String collectionName, List<List<FieldValue>> rows, AbstractValueBuildStrategy valueBuilder) throws Exception;
	
	/**
	 * Sends the rows as JSON to the index server's update REST service and commits.
	 * 
	 * @param collectionName
	 * @param rows
	 * @param valueBuilder
	 * @return create index response bean
	 */
	public CreateIndexResponse updateIndexByREST(String collectionName, List<List<FieldValue>> rows , AbstractValueBuildStrategy valueBuilder) throws Exception;
	
	
	/*-------------------------delete or clear index data-----------------------------*/
	
	/**
	 * Only update id field and the value to null remove the index data of the field
	 * @param collectionName
	 * @param field
	 * @param idList
	 * @param valueBuilder
	 * @throws Exception
	 */
	public void deleteMultiIndexField(String collectionName, List<Field> field, List<Id> idList, AbstractValueBuildStrategy valueBuilder) throws Exception;

	/**
	 * Delete the row whose id equals id in param
	 * @param collectionName
	 * @param id
	 * @throws Exception
	 */
	public void deleteRowIndex(String collectionName, String id) throws Exception;
	
	/**
	 * Only update id field and the value to null remove the index data of the field
	 * @param collectionName
	 * @param id
	 * @param field
	 * @param valueBuilder
	 * @throws Exception
	 */
	public void deleteSingleIndexField(String collectionName, String id, Field field, AbstractValueBuildStrategy valueBuilder) throws Exception;
	
}
