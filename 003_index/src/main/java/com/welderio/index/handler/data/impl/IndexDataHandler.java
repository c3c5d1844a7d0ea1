/*
 * Reads and writes documents in a collection of a search index cluster in two ways. Hand-built
 * HTTP requests whose JSON replies Gson parses serve query, importIndex and updateIndexByREST.
 * SolrJ cloud clients, located through the ZooKeeper hosts, serve counting, document queries,
 * updates and deletes. The HTTP calls share one client and release their request's connection in
 * finally. Each cloud call builds its own client from the connection info and shuts it down before
 * returning, except streamingQuery, which keeps its client in a field until close() is called.
 */
package com.welderio.index.handler.data.impl;

import com.google.gson.Gson;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.AbstractHandler;
import com.welderio.index.handler.data.IIndexDataHandler;
import com.welderio.index.handler.data.bean.CreateIndexResponse;
import com.welderio.index.handler.data.bean.FieldValue;
import com.welderio.index.handler.data.bean.Id;
import com.welderio.index.handler.data.bean.IndexQueryResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.solr.index.AbstractValueBuildStrategy;
import com.welderio.index.solr.query.QueryParameter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;

/**
 * 
 * Operates index data through the index server's REST service and through SolrJ.
 *
 */
public class IndexDataHandler implements IIndexDataHandler{
	
	private static final Log logger = LogFactory.getLog(IndexDataHandler.class);
	
	/**
	 * This supplies the base URL for the HTTP calls, and the ZooKeeper hosts and both timeouts for
	 * every cloud client.
	 */
	protected IndexConnectionInfo indexConnection;
	/**
	 * Created once in the constructor and shared by query, importIndex and updateIndexByREST.
	 */
	protected HttpClient httpClient;
	
	/**
	 * Stays null until the first streamingQuery and returns to null after close(); no other method
	 * reads it.
	 */
	protected CloudSolrServer server;

    public IndexDataHandler(IndexConnectionInfo indexConnectionInfo) {
    		this.indexConnection = indexConnectionInfo;
    		this.httpClient = new DefaultHttpClient(); 
    }
	
	/**
	 * Sends a GET to <solrHome>/<collection>/select and returns the parsed JSON body. A 404 gives
	 * a response holding only a "404" header, without parsing the body.
	 */
	@Override
	public IndexQueryResponse query(String collection, QueryParameter queryParameter) throws Exception {
		
		//fl param need specific in query param;
		StringBuilder url = new StringBuilder(indexConnection.solrHome()).append("/")
                    .append(collection).append("/")
                    .append(SELECT_URL_PREFIX).append("?")
                    .append(Q_PARAM).append(URLEncoder.encode(queryParameter.buildQueryParams(), "UTF-8").replace("%2B", "+")).append("&")
                    .append(WT_PARAM).append(queryParameter.getWt()).append("&")
                    .append(FL_PARAM).append(queryParameter.getFl()).append("&")
                    .append(INDENT_PARAM).append(queryParameter.isIndent())
                    .append("&rows=1000");
                    
        // The query text is URL-encoded and then %2B is turned back into +; for "a b+c" the URL
        // gets q=a+b+c. wt and fl are appended as given, and at most 1000 rows are requested.
        logger.debug("GET "+url.toString());
        
        HttpGet request = new HttpGet(url.toString());
        
        IndexQueryResponse result = null;
        
        // Any failure, including a body Gson cannot parse, is logged and rethrown as a plain
        // Exception that carries only the message, without the original cause.
        try {
            HttpResponse response = this.httpClient.execute(request);
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            
            // Only 404 gets special handling; any other status, 500 included, goes to Gson, which
            // fills the error field when the body has one.
            if(response.getStatusLine().getStatusCode() == AbstractHandler.NOT_FOUND){
            		result =  new IndexQueryResponse();
            		result.setResponseHeader(AbstractHandler.buildNotFoundHeader());
            }else{
            		Gson gson = new Gson();
            		result = gson.fromJson(reader, IndexQueryResponse.class);
            }
           
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new Exception(e.getMessage());
        } finally {
            // The client holds one connection: give it back, read or not, for the next call.
            request.releaseConnection();
        }
        
        return result;
        
	}
	
	
	/**
	 * Asks for zero rows so that only numFound comes back; a query that matches 2 documents
	 * returns 2 with an empty document list. Only the query text is taken from queryParams; fl,
	 * start and rows are not applied.
	 */
	@Override
	public long count(String collectionName, QueryParameter queryParams) throws Exception {
	    // A new cloud client is created for each call and shut down when it returns.
	    CloudSolrServer server = new CloudSolrServer(indexConnection.getZkHostsStr());
        server.setDefaultCollection(collectionName);
        server.setZkClientTimeout(indexConnection.getSolrZkClientTimeout());
        server.setZkConnectTimeout(indexConnection.getSolrZkConnectTimeout());
        
        SolrQuery solrQuery = new SolrQuery();
        solrQuery.setQuery(queryParams.buildQueryParams());
        solrQuery.setRows(0);
        try {
            QueryResponse response = server.query(solrQuery);
            return response.getResults().getNumFound();
        } finally {
            // This runs even when the query throws, so the client's ZooKeeper connection does not
            // outlive the call.
            server.shutdown();
        }
    }
	
    @Override
    public void streamingQuery(String _collectionName, QueryParameter queryParameter,
            StreamingResponseCallback callback) throws Exception {
        // the server is created once and reused until close()
        if (this.server == null) {
            // The timeouts are fixed on the first call; the collection is the one of each call.
            this.server = new CloudSolrServer(indexConnection.getZkHostsStr());
            this.server.setZkClientTimeout(indexConnection.getSolrZkClientTimeout());
            this.server.setZkConnectTimeout(indexConnection.getSolrZkConnectTimeout());
        }
        // The shared client is pointed at each call's collection before the query, so its default
        // collection stays at the last one used.
        this.server.setDefaultCollection(_collectionName);

        SolrQuery solrQuery = new SolrQuery();

        solrQuery.setQuery(queryParameter.buildQueryParams());
        // start and rows come from the parameter, and results are sorted by id ascending, so
        // paging with a growing start reads the collection in a stable order.
        solrQuery.setRows(queryParameter.getRows());
        solrQuery.setStart(queryParameter.getStart());
        // fl is passed as one field-list string, just as in the HTTP query.
        solrQuery.setFields(new String[] { queryParameter.getFl() });
        solrQuery.setSort("id", SolrQuery.ORDER.asc);

        // The callback receives each document as it is parsed, instead of the results being
        // collected into a list.
        this.server.queryAndStreamResponse(solrQuery, callback);
        
    }
	

	/**
	 * Unlike count, this sets neither rows nor start, so the server's default row count limits the
	 * list; numFound on the returned list still gives the total.
	 */
	@Override
	public SolrDocumentList queryDocument(String _collectionName, QueryParameter queryParameter) throws Exception {
	    CloudSolrServer _server = new CloudSolrServer(indexConnection.getZkHostsStr());
	    _server.setDefaultCollection(_collectionName);
	    _server.setZkClientTimeout(indexConnection.getSolrZkClientTimeout());
	    _server.setZkConnectTimeout(indexConnection.getSolrZkConnectTimeout());
        SolrQuery solrQuery = new SolrQuery();
        solrQuery.setQuery(queryParameter.buildQueryParams());
        
        try {
            QueryResponse response = _server.query(solrQuery);
            return response.getResults();
        } finally {
            _server.shutdown();
        }
    }

	/**
	 * Uses stream.file to ask the server to load a CSV file at filePath, so the path must be
	 * readable by the server itself; nothing is uploaded. commit=true makes the rows searchable
	 * once the call returns.
	 */
	@Override
	public CreateIndexResponse importIndex(String collection, String fieldNames, String filePath) throws Exception {
		
		StringBuilder url = new StringBuilder(indexConnection.solrHome()).append("/")
                    .append(collection).append("/")
                    .append(CREATE_INDEX_CSV_URL_PREFIX).append("?")
                    .append(STREAM_FILE_PARAM).append(filePath).append("&")
                    .append(STREAM_TYPE_PARAM).append("text/plain;charset=utf-8").append("&")
                    .append(COMMIT_PARAM).append(true).append("&")
                    .append(WT_PARAM).append("json");
		//fieldnames is only sent when not importing all fields ("*").
		if(!fieldNames.equals("*")){
			// For fields a,b this adds &fieldnames=a,b. A null fieldNames throws
			// NullPointerException in the check above.
			url.append("&").append(FIELDNAMES_PARAM).append(fieldNames);
		}
		
        logger.debug("GET "+url.toString());
        
        HttpGet request = new HttpGet(url.toString());
        
        CreateIndexResponse result = null;
        // The status code is not checked: the body is parsed as it comes, so a failed import shows
        // up in the error field or as a parse failure.
        try {
            HttpResponse response = this.httpClient.execute(request);
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            
            Gson gson = new Gson();
            result = gson.fromJson(reader, CreateIndexResponse.class);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new Exception(e.getMessage());
        } finally {
            request.releaseConnection();
        }
        return result;
	}


	
	/**
	 * Builds one document per row, adds them one at a time and commits once at the end. Any
	 * failure is logged and rethrown unchecked, and the client is shut down in every case.
	 */
	@Override
	public void updateIndexBySolrJ(final String collectionName, List<List<FieldValue>> rows,
	            AbstractValueBuildStrategy valueBuilder) throws Exception {
		    CloudSolrServer _server = new CloudSolrServer(indexConnection.getZkHostsStr());
		    _server.setDefaultCollection(collectionName);
		    _server.setZkClientTimeout(indexConnection.getSolrZkClientTimeout());
		    _server.setZkConnectTimeout(indexConnection.getSolrZkConnectTimeout());
		    try {
		        for (List<FieldValue> row : rows) {
		            SolrInputDocument doc = new SolrInputDocument();
		            for (FieldValue fieldValue : row) {
		                String name = fieldValue.getFieldName();
		                // The id value goes in unchanged so that the row targets its document;
		                // every other field passes through valueBuilder.build. The comparison is
		                // case-sensitive, so "ID" is handled as an ordinary field.
		                if (name.equals("id")) {
		                    doc.addField(name, fieldValue.getValue());
		                    continue;
		                }
		                
		                doc.addField(name, valueBuilder.build(fieldValue.getValue()));
		            }
	
		            _server.add(doc);
		        }
	
		        // The arguments are waitFlush, waitSearcher and softCommit, so this is a soft
		        // commit that waits for a new searcher. With an empty row list nothing is added,
		        // but the commit still runs.
		        _server.commit(true, true, true);
		        
		    } catch (Exception e) {
		        logger.error(e.getMessage());
		        throw new RuntimeException(e);
		    } finally{
		    	_server.shutdown();
		    }
		 
    }

	/**
	 * Builds a JSON array with one object per row, posts it to <collection>/update?commit=true and
	 * parses the reply. With policy OVERRIDE each non-id field becomes an atomic set, so [[id=1,
	 * name=x]] turns into [{"id":"1","name":{"set":"x"}}]. Any other policy sends plain values,
	 * which replace the whole document. An empty row list posts [].
	 */
	@Override
    public CreateIndexResponse updateIndexByREST(String collectionName, List<List<FieldValue>> rows,
            AbstractValueBuildStrategy valueBuilder) throws Exception {
        StringBuilder url = new StringBuilder(indexConnection.solrHome()).append("/").append(collectionName).append("/")
                .append(CREATE_INDEX_UPDATE_URL_PREFIX).append("?").append(COMMIT_PARAM).append(true);

        //TODO may use gson 
        StringBuilder json = new StringBuilder("[");
        for (int r = 0; r < rows.size(); r++) {
            List<FieldValue> aRow = rows.get(r);
            json.append("{");
            for (int i = 0; i < aRow.size(); i++) {
                String name = aRow.get(i).getFieldName();
                String value = aRow.get(i).getValue();
                // The id is never wrapped in set, because the server needs it plain to find the
                // document the other fields update.
                if(name.equals("id")){
                	json.append(toJsonString(name) + ":" + toJsonString(value));
                }else if(valueBuilder.getPolicy().equals("OVERRIDE")){
                	json.append(toJsonString(name) + ":{\"set\":" + toJsonString(value) + "}");
                }else {
                	json.append(toJsonString(name) + ":" + toJsonString(value));
                }
                

                // Commas go only between entries, here and for rows below, so the JSON has no
                // trailing comma.
                if (i + 1 < aRow.size()) {
                    json.append(",");
                }
            }
            json.append("}");

            if (r + 1 < rows.size()) {
                json.append(",");
            }
        }
        json.append("]");

        // The whole body, field values included, is written to the log at info level.
        logger.info(json.toString());

        HttpPost request = new HttpPost(url.toString());
        request.setHeader("Content-Type", "application/json");
        // The body is encoded as UTF-8 so that non-ASCII values arrive intact; as in importIndex,
        // the reply status is not checked.
        request.setEntity(new StringEntity(json.toString(), "UTF-8"));

        CreateIndexResponse result = null;

        try {
            HttpResponse response = this.httpClient.execute(request);

            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            Gson gson = new Gson();
            result = gson.fromJson(reader, CreateIndexResponse.class);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new Exception(e.getMessage());
        } finally {
            request.releaseConnection();
        }
        return result;
    }

	/**
	 * Adds one document per id, each carrying the id plus every listed field set to the value the
	 * strategy builds from null, and commits once after all ids. Two ids and three fields give two
	 * documents of four fields each. An empty id list still commits.
	 */
	@Override
	public void deleteMultiIndexField(final String collectionName, List<Field> fields,
			List<Id> ids, AbstractValueBuildStrategy valueBuilder) throws Exception{
		 CloudSolrServer _server = new CloudSolrServer(indexConnection.getZkHostsStr());
		 _server.setDefaultCollection(collectionName);
		 _server.setZkClientTimeout(indexConnection.getSolrZkClientTimeout());
		 _server.setZkConnectTimeout(indexConnection.getSolrZkConnectTimeout());
		
		 try {
			for(Id id : ids){
				 SolrInputDocument doc = new SolrInputDocument();
				 
				 doc.addField("id", id.getId());
	
				 for(Field field : fields){
					 String name = field.getName();
					 doc.addField(name, valueBuilder.build(null));
				 }
				 
		         _server.add(doc);
			}
	        _server.commit();
		 } catch (Exception e) {
			logger.error(e.getMessage());
			throw new RuntimeException(e);
		 } finally{
		 	_server.shutdown();
		 }
	}
	
	/**
	 * Deletes the document with exactly this id and commits. Unlike the other cloud methods, a
	 * failure is rethrown as a checked Exception that keeps the cause.
	 */
	@Override
    public void deleteRowIndex(final String collectionName, String id) throws Exception{
        CloudSolrServer _server = new CloudSolrServer(indexConnection.getZkHostsStr());
        _server.setDefaultCollection(collectionName);
        _server.setZkClientTimeout(indexConnection.getSolrZkClientTimeout());
        _server.setZkConnectTimeout(indexConnection.getSolrZkConnectTimeout());
       
        try {
       	 	_server.deleteById(id);
       	 
            _server.commit();
         } catch (Exception e) {
            logger.error(e.getMessage());
            throw new Exception(e);
         } finally{
            _server.shutdown();
         }
    }
	
	/**
	 * Works like deleteMultiIndexField for a single id and field: one document of two fields, then
	 * one commit.
	 */
	@Override
	public void deleteSingleIndexField(final String collectionName, String id, Field field, AbstractValueBuildStrategy valueBuilder) throws Exception{
		 CloudSolrServer _server = new CloudSolrServer(indexConnection.getZkHostsStr());
		 _server.setDefaultCollection(collectionName); 
		 _server.setZkClientTimeout(indexConnection.getSolrZkClientTimeout());
		 _server.setZkConnectTimeout(indexConnection.getSolrZkConnectTimeout());
		
		 try {
		     SolrInputDocument doc = new SolrInputDocument();
		     
		     doc.addField("id", id);

		     doc.addField(field.getName(), valueBuilder.build(null));
			 
	         _server.add(doc);
	       
	         _server.commit();
		 } catch (Exception e) {
			logger.error(e.getMessage());
			throw new RuntimeException(e);
		 } finally{
		 	_server.shutdown();
		 }

	}

	/**
	 * A null value is sent as JSON null, not as the string "null".
	 */
	private static String toJsonString(String text) {
		// Gson quotes and escapes the text, so a"b becomes "a\"b" and any quotes in names or
		// values stay inside the JSON string.
		return new Gson().toJson(text);
	}

	/**
	 * Shuts down only the cloud client kept by streamingQuery; the null check makes a second call
	 * do nothing.
	 */
	@Override
	public void close() throws IOException {
		if(null != this.server){
			 this.server.shutdown();
			 // the next streamingQuery starts a new client
			 this.server = null;
		}
	}
	
}
