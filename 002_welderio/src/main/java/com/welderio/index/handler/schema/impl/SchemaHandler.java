/*
 * Manages Solr collections and their schemas for one connection: it reads a collection's schema,
 * adds fields, and lists and deletes collections over HTTP with one shared HttpClient, while
 * creating collections goes through a short-lived CloudSolrServer that talks to ZooKeeper. JSON
 * replies are parsed with Gson straight into the response beans. A 404 from the schema read or the
 * list call becomes an empty bean carrying a not-found header, and no parse is attempted. Failures
 * are logged and rethrown as a plain Exception holding only the original message.
 */
package com.welderio.index.handler.schema.impl;

import com.google.gson.Gson;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.AbstractHandler;
import com.welderio.index.handler.schema.ISchemaHandler;
import com.welderio.index.handler.schema.bean.AddFieldResponse;
import com.welderio.index.handler.schema.bean.CreateSchemaResponse;
import com.welderio.index.handler.schema.bean.DeleteSchemaResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.ListAllSchemaResponse;
import com.welderio.index.handler.schema.bean.SchemaResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;

public class SchemaHandler implements ISchemaHandler {

	private static final Log logger = LogFactory.getLog(SchemaHandler.class);
	
	/**
	 * Supplies solrHome for the HTTP calls and the ZooKeeper host string for collection creation.
	 */
	protected IndexConnectionInfo indexConnection;
	
	/**
	 * Created once in the constructor and reused by every HTTP method of the instance.
	 */
	protected HttpClient httpClient;
	
	public SchemaHandler(IndexConnectionInfo indexConnection) {
		this.indexConnection = indexConnection;
		httpClient = HttpClients.createDefault();
	}
	
	@Override
	public SchemaResponse getSchema(String collectionName) throws Exception {
		SchemaResponse result = null;
		// With solrHome S and collection c the URL becomes S/c/schema?wt=json.
		StringBuilder url = new StringBuilder(indexConnection.solrHome())
				.append("/").append(collectionName).append("/").append("schema")
				.append("?").append("wt=").append("json");
		
		logger.debug(new StringBuilder("GET ").append(url.toString()).toString());
		HttpGet request = new HttpGet(url.toString());
		try {
			HttpResponse response = httpClient.execute(request);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
							response.getEntity().getContent()));

			// An unknown collection yields an empty response with a 404 header
			if(response.getStatusLine().getStatusCode() == AbstractHandler.NOT_FOUND){
				result = new SchemaResponse();
				result.setResponseHeader(AbstractHandler.buildNotFoundHeader());
			}else {
				// Any status other than 404, including other error codes, is parsed as a
				// SchemaResponse.
				result = new Gson().fromJson(reader, SchemaResponse.class);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			// Only the message is kept; the original exception type and stack trace are not
			// chained to the new one.
			throw new Exception(e.getMessage());
		} finally {
			// Gives the pooled connection back whether or not the reply was read.
			request.releaseConnection();
		}

		return result;
	}

	@Override
	public CreateSchemaResponse createSchema(String collectionName, List<Field> fields, Integer shards) throws Exception {
        CreateSchemaResponse result = new CreateSchemaResponse();

        CloudSolrServer server = null;
        try {
        	// A new CloudSolrServer is opened per call through ZooKeeper and always shut down.
        	server = new CloudSolrServer(indexConnection.getZkHostsStr());
            // The collection name is also passed as the config set name, so the new collection
            // uses the config set named like itself.
            CollectionAdminResponse response = CollectionAdminRequest.createCollection(collectionName, shards, collectionName, server);

            // Error messages arrive as name/value pairs and only the values are copied; a null
            // list leaves the result with no errors.
            if(response.getErrorMessages()!= null) {
                Iterator iterator = response.getErrorMessages().iterator();
                while(iterator.hasNext()){
                    Map.Entry<String, String> error = (Map.Entry<String, String>) iterator.next();
                    result.addErrorMsg(error.getValue());
                }
            }

        } catch (Exception e) {
        	logger.error(e.getMessage());
			throw new Exception(e.getMessage()) ;
        } finally {
            if (server != null) {
                // This runs even when the request throws, so the ZooKeeper-backed client is closed
                // on every path.
                server.shutdown();
            }
        }
		return result ;
	}

	@Override
	public AddFieldResponse addFields(String collectionName, List<Field> fields) throws Exception {
		AddFieldResponse result = null;
		Gson gson = new Gson();
		// With solrHome S and collection c this posts to S/c/schema/fields.
		StringBuilder url = new StringBuilder(indexConnection.solrHome()).append("/").append(collectionName).append("/").append(
				"schema/fields");
		logger.debug(new StringBuilder("GET ").append(url.toString()).toString());
		HttpPost request = new HttpPost(url.toString());
		request.setHeader("Content-Type", "application/json");
		// Gson serialises the whole field list into one JSON array that forms the request body.
		request.setEntity(new StringEntity(gson.toJson(fields)));
		try {
			HttpResponse response = httpClient.execute(request);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			// There is no status check here, so the body is parsed as an AddFieldResponse whatever
			// the HTTP status.
			result =gson.fromJson(reader, AddFieldResponse.class) ;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new Exception(e.getMessage()) ;
		}
		return result;
	}

	// {solrHome}/admin/collections?action=DELETE&name={collectionName}&wt=json
	@Override
	public DeleteSchemaResponse deleteSchema(String collectionName)throws Exception  {
		DeleteSchemaResponse result = null;
		StringBuilder url = new StringBuilder(indexConnection.solrHome())
				.append("/").append("admin/collections")
				.append("?").append("action=").append("DELETE").append("&")
				.append("name=").append(collectionName).append("&")
				.append("wt=").append("json");
		logger.debug(new StringBuilder("GET ").append(url.toString()).toString());
		HttpGet request = new HttpGet(url.toString());
		try {
			HttpResponse response = httpClient.execute(request);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			// Unlike getSchema and listAllSchemas, the reply is parsed without looking at the
			// status code.
			result = new Gson().fromJson(reader,DeleteSchemaResponse.class) ;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new Exception(e.getMessage()) ;
		}
		return result;
	}

	// {solrHome}/admin/collections?action=LIST&wt=json
	@Override
	public ListAllSchemaResponse listAllSchemas() throws Exception {
		ListAllSchemaResponse result = null;
		StringBuilder url = new StringBuilder(indexConnection.solrHome())
				.append("/").append("admin/collections")
				.append("?").append("action=").append("LIST").append("&")
				.append("wt=").append("json");
		logger.debug(new StringBuilder("GET ").append(url.toString()).toString());
		HttpGet request = new HttpGet(url.toString());
		try {
			HttpResponse response = httpClient.execute(request);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
            // A 404 skips parsing and returns an empty bean with the not-found header, as
            // getSchema does.
            if(response.getStatusLine().getStatusCode() == AbstractHandler.NOT_FOUND){
                result = new ListAllSchemaResponse();
                result.setResponseHeader(AbstractHandler.buildNotFoundHeader());
            }else {
                result = new Gson().fromJson(reader,ListAllSchemaResponse.class) ;
            }

		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new Exception(e.getMessage()) ;
		}
		return result;
	}
}
