/*
 * Implements IIndexDataHandler against SolrCloud in two ways. One path uses SolrJ CloudSolrServer
 * clients found through the ZooKeeper hosts in IndexConnectionInfo. The other sends plain HTTP GET
 * or POST requests to URLs under solrHome() through one shared HttpClient and parses the JSON
 * replies with Gson. Every SolrJ method except streamingQuery builds a new client per call and
 * sets its collection and ZooKeeper timeouts; the update and delete methods shut that client down
 * in finally. streamingQuery instead keeps one client in the server field until close() drops it.
 * Field deletions are written as ordinary document adds whose field values come from
 * valueBuilder.build(null).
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
import org.apache.http.HttpStatus;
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

public class IndexDataHandler implements IIndexDataHandler {
    private static final Log logger = LogFactory.getLog(IndexDataHandler.class);

    /**
     * Supplies the ZooKeeper host string and timeouts for SolrJ clients, and the solrHome base URL
     * for the HTTP methods.
     */
    protected IndexConnectionInfo indexConnection;
    
    /**
     * Shared by query, importIndex and updateIndexByREST; each of them releases its connection in
     * finally so the client can be reused.
     */
    protected HttpClient httpClient;
    
    /**
     * Created lazily by the first streamingQuery call and reused after that; close() shuts it down
     * and sets it back to null.
     */
    protected CloudSolrServer server;

    /**
     * No Solr connection is opened here; the first SolrJ client is built by the first method that
     * needs one.
     */
    public IndexDataHandler(IndexConnectionInfo indexConnectionInfo) {
        indexConnection = indexConnectionInfo;
        httpClient = new DefaultHttpClient();
    }

    @Override
    public void close() throws IOException {
        if (server != null) {
            server.shutdown();
            // the next streamingQuery starts a new client
            server = null;
        }
    }

    /**
     * With rows set to 0, Solr still reports numFound, which is the total match count. For
     * example, a query matching 250 documents returns 250 and transfers no documents.
     */
    @Override
    public long count(String collectionName, QueryParameter queryParameter) throws Exception {
      CloudSolrServer _server = new CloudSolrServer(indexConnection.getZkHostsStr());
      _server.setDefaultCollection(collectionName);
      _server.setZkClientTimeout(indexConnection.getSolrZkClientTimeout());
      _server.setZkConnectTimeout(indexConnection.getSolrZkConnectTimeout());
      
      SolrQuery solrQuery = new SolrQuery();
      solrQuery.setQuery(queryParameter.buildQueryParams());
      // Since the count function should not return any document content,
      // the rows must be set to 0
      solrQuery.setRows(0);
      QueryResponse response = _server.query(solrQuery);
      
      return response.getResults().getNumFound();
    }

    /**
     * Each matching document is handed to the callback as it is streamed instead of being
     * collected into a list. start and rows page through the id-sorted matches: start 100 with
     * rows 50 delivers matches 101 to 150.
     */
    @Override
    public void streamingQuery(String collectionName, QueryParameter queryParameter, StreamingResponseCallback callback) throws Exception {
        // The client is made on the first call only; each call sets its own collection.
        if (server == null) {
            server = new CloudSolrServer(indexConnection.getZkHostsStr());
            server.setZkClientTimeout(indexConnection.getSolrZkClientTimeout());
            server.setZkConnectTimeout(indexConnection.getSolrZkConnectTimeout());
        }
        server.setDefaultCollection(collectionName);

        SolrQuery solrQuery = new SolrQuery();
        solrQuery.setQuery(queryParameter.buildQueryParams());
        solrQuery.setRows(queryParameter.getRows());
        solrQuery.setStart(queryParameter.getStart());
        solrQuery.setFields(queryParameter.getFl());
        // The streamingQuery will not return the sorting information,
        // However, in order to ensure every time querying the index collection,
        // it has an order that makes the query result order consistent
        solrQuery.setSort("id", SolrQuery.ORDER.asc);
        server.queryAndStreamResponse(solrQuery, callback);
    }

    /**
     * No rows value is set, so Solr's default page size limits the returned list. numFound on the
     * result still gives the full match count.
     */
    @Override
    public SolrDocumentList queryDocument(String collectionName, QueryParameter queryParameter) throws Exception {
        CloudSolrServer _server = new CloudSolrServer(indexConnection.getZkHostsStr());
        _server.setDefaultCollection(collectionName);
        _server.setZkClientTimeout(indexConnection.getSolrZkClientTimeout());
        _server.setZkConnectTimeout(indexConnection.getSolrZkConnectTimeout());

        SolrQuery solrQuery = new SolrQuery();
        solrQuery.setQuery(queryParameter.buildQueryParams());

        QueryResponse response = _server.query(solrQuery);

        return response.getResults();
    }

    /**
     * Sends a select GET request and maps the reply onto IndexQueryResponse. wt, fl and indent are
     * taken from queryParameter and added to the URL without encoding.
     */
    @Override
    public IndexQueryResponse query(String collectionName, QueryParameter queryParameter) throws Exception {
        IndexQueryResponse result = null;
        // The query is URL-encoded, keeping the "+" that stands for a space, and rows is fixed at
        // 1000, so at most 1000 documents come back.
        StringBuilder url = new StringBuilder(
                indexConnection.solrHome()).append("/")
                .append(collectionName).append("/")
                .append("select")
                .append("?")
                .append("q=").append(URLEncoder.encode(queryParameter.buildQueryParams(), "UTF-8").replace("%2B", "+")).append("&")
                .append("wt=").append(queryParameter.getWt()).append("&")
                .append("fl=").append(queryParameter.getFl()).append("&")
                .append("indent=").append(queryParameter.isIndent()).append("&")
                .append("rows=1000");
        logger.debug(new StringBuilder("GET ").append(url.toString()).toString());
        HttpGet request = new HttpGet(url.toString());
        try {
            HttpResponse response = httpClient.execute(request);
            // The reader is opened before the status check, but on a 404 it is never read.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // A 404 means the collection is not there; instead of parsing the body, a response
            // with the 404 header is built for the caller to check.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                result = new IndexQueryResponse();
                result.setResponseHeader(AbstractHandler.buildNotFoundHeader());
            } else {
                // The body is parsed as JSON, so getWt() has to produce JSON output for this
                // branch to yield a usable response.
                result = new Gson().fromJson(reader, IndexQueryResponse.class);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new Exception(e.getMessage());
        } finally {
            // Gives the connection back whether or not the reply was read.
            request.releaseConnection();
        }
        return result;
    }

    /**
     * Uses Solr's CSV update handler with stream.file, which makes the Solr server read filePath
     * from its own filesystem. commit=true makes the rows searchable as soon as the call returns.
     */
    @Override
    public CreateIndexResponse importIndex(String collectionName, String fieldNames, String filePath) throws Exception {
        CreateIndexResponse result = null;
        StringBuilder url = new StringBuilder(
                indexConnection.solrHome()).append("/")
                .append(collectionName).append("/")
                .append("update/csv")
                .append("?")
                .append("stream.file=").append(filePath).append("&")
                .append("stream.contentType=").append("text/plain;charset=utf-8").append("&")
                .append("commit=").append(true).append("&")
                .append("wt=").append("json");
        // For "*", no fieldnames parameter is sent, so the CSV handler takes column names from the
        // file's header row. Any other value, such as "id,cf1:col1", is appended as is. fieldNames
        // must not be null.
        if (!fieldNames.equals("*")) {
            url.append("&")
               .append("fieldnames=").append(fieldNames);
        }
        logger.debug(new StringBuilder("GET ").append(url.toString()).toString());
        HttpGet request = new HttpGet(url.toString());
        try {
            HttpResponse response = httpClient.execute(request);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            result = new Gson().fromJson(reader, CreateIndexResponse.class);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new Exception(e.getMessage());
        } finally {
            // Gives the connection back whether or not the reply was read.
            request.releaseConnection();
        }
        return result;
    }
    
    /**
     * Each row becomes one SolrInputDocument. The id value is copied unchanged and every other
     * value goes through valueBuilder.build. All documents are added first and then committed
     * once. The arguments (true, true, true) wait for flush and for a new searcher and make it a
     * soft commit. Any failure is rethrown as a RuntimeException, and the client is shut down
     * either way.
     */
    @Override
    public void updateIndexBySolrJ(String collectionName, List<List<FieldValue>> rows, AbstractValueBuildStrategy valueBuilder)
            throws Exception {
        CloudSolrServer _server = new CloudSolrServer(indexConnection.getZkHostsStr());
        _server.setDefaultCollection(collectionName);
        _server.setZkClientTimeout(indexConnection.getSolrZkClientTimeout());
        _server.setZkConnectTimeout(indexConnection.getSolrZkConnectTimeout());
        try {
            for (List<FieldValue> row : rows) {
                SolrInputDocument doc = new SolrInputDocument();
                for (FieldValue fieldValue : row) {
                    String name = fieldValue.getFieldName();
                    // Each row must contain a field named exactly "id" so the document has a key;
                    // a null field name would throw here.
                    if (name.equals("id")) {
                        doc.addField(name, fieldValue.getValue());
                    } else {
                        doc.addField(name, valueBuilder.build(fieldValue.getValue()));
                    }
                }
                _server.add(doc);
            }
            _server.commit(true, true, true);
        } catch (Exception e) {
            logger.error(e.getMessage());
            // TODO change a new exception type
            throw new RuntimeException(e);
        } finally {
            _server.shutdown();
        }
    }

    /**
     * Writes the JSON array by hand and posts it to the update handler with commit=true.
     * valueBuilder contributes only its policy here, not build. With rows [[id=r1, cf1:col1=a]],
     * the OVERRIDE policy yields [{"id":"r1","cf1:col1":{"set":"a"}}] and any other policy yields
     * [{"id":"r1","cf1:col1":"a"}]. Field names are written without escaping.
     */
    @Override
    public CreateIndexResponse updateIndexByREST(String collectionName, List<List<FieldValue>> rows, AbstractValueBuildStrategy valueBuilder)
            throws Exception {
        CreateIndexResponse result = null;
        StringBuilder url = new StringBuilder(
                indexConnection.solrHome()).append("/")
                .append(collectionName).append("/")
                .append("update")
                .append("?")
                .append("commit=").append(true);
        StringBuilder json = new StringBuilder("[");
        for (int r = 0; r < rows.size(); r++) {
            List<FieldValue> aRow = rows.get(r);
            json.append("{");
            for (int i = 0; i < aRow.size(); i++) {
                String name = aRow.get(i).getFieldName();
                // A null value is written as JSON null, so the field gets no value.
                String value = aRow.get(i).getValue() == null ? "null" : "\"" + escapeJson(aRow.get(i).getValue()) + "\"";
                if (name.equals("id")) {
                    json.append(new StringBuilder("\"").append(name).append("\":").append(value).toString());
                } else if (valueBuilder.getPolicy().equals("OVERRIDE")) {
                    json.append(new StringBuilder("\"").append(name).append("\":").append("{\"set\":").append(value).append("}").toString());
                } else {
                    json.append(new StringBuilder("\"").append(name).append("\":").append(value).toString());
                }
                // Commas go between items and never after the last one; an empty rows list sends
                // "[]".
                if ((i + 1) < aRow.size()) {
                    json.append(",");
                }
            }
            json.append("}");
            if ((r + 1) < rows.size()) {
                json.append(",");
            }
        }
        json.append("]");
        // The whole payload, values included, is logged at info level.
        logger.info(json.toString());
        HttpPost request = new HttpPost(url.toString());
        request.setHeader("Content-Type", "application/json");
        request.setEntity(new StringEntity(json.toString(), "UTF-8"));
        try {
            HttpResponse response = httpClient.execute(request);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            result = new Gson().fromJson(reader, CreateIndexResponse.class);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new Exception(e.getMessage());
        } finally {
            // Gives the connection back whether or not the reply was read.
            request.releaseConnection();
        }
        return result;
    }

    // Escapes backslashes and quotes so a value cannot break out of its JSON string
    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped; in the reverse order, the backslash
        // added in front of each quote would itself be doubled. Example: a"b\ becomes a\"b\\.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

	/**
	 * For each id, one document is sent with that id and every listed field set to
	 * valueBuilder.build(null). The effect on stored fields therefore depends on that builder.
	 * Everything is committed once at the end; with an empty ids list nothing is added but the
	 * commit still runs.
	 */
	@Override
	public void deleteMultiIndexField(String collectionName,
			List<Field> fields, List<Id> ids,
			AbstractValueBuildStrategy valueBuilder) throws Exception {
        CloudSolrServer _server = new CloudSolrServer(indexConnection.getZkHostsStr());
        _server.setDefaultCollection(collectionName);
        _server.setZkClientTimeout(indexConnection.getSolrZkClientTimeout());
        _server.setZkConnectTimeout(indexConnection.getSolrZkConnectTimeout());
        try {
            for (Id id : ids) {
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
            // TODO change a new exception type
            throw new RuntimeException(e);
        } finally {
            _server.shutdown();
        }		
	}

	/**
	 * Removes the whole document whose id matches, which the test reads as the HBase row key.
	 * Unlike the other delete methods, failures are rethrown as a checked Exception that keeps the
	 * original cause.
	 */
	@Override
	public void deleteRowIndex(String collectionName, String id)
			throws Exception {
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
        } finally {
            _server.shutdown();
        }		
	}
	
	/**
	 * Same approach as deleteMultiIndexField, but for one id and one field, followed by its own
	 * commit.
	 */
	@Override
	public void deleteSingleIndexField(String collectionName, String id,
			Field field, AbstractValueBuildStrategy valueBuilder)
			throws Exception {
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
            // TODO change a new exception type
            throw new RuntimeException(e);
        } finally {
            _server.shutdown();
        }		
	}

}
