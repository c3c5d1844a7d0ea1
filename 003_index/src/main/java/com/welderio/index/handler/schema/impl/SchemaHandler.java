/*
 * Carries out schema operations against a search cluster, mostly by building URLs from the
 * connection's base address, sending them through one shared HTTP client and mapping the JSON
 * reply onto a response bean with Gson. Collection creation instead goes through a SolrJ cloud
 * client built from the ZooKeeper host string and shut down after each call. Every method logs a
 * failure and rethrows it as a plain Exception carrying only the original message, and each HTTP
 * request releases its connection in a finally block.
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
	protected IndexConnectionInfo indexConnection;
	/**
	 * Created once in the constructor and shared by all HTTP calls of this handler, which is why
	 * every request releases its connection when done.
	 */
	protected HttpClient httpClient;

	public SchemaHandler(IndexConnectionInfo indexConnection) {
		this.indexConnection = indexConnection;
		this.httpClient = HttpClients.createDefault();
	}

	/**
	 * Reads a collection's schema as JSON; for collection mycoll the URL is
	 * base/mycoll/schema?wt=json.
	 */
	@Override
	public SchemaResponse getSchema(String collectionName) throws Exception {
		SchemaResponse result = null;

		StringBuilder url = new StringBuilder(indexConnection.solrHome()).append("/").append(collectionName).append("/")
				.append(SCHEMA_URL_PREFIX).append("?").append(WT_PARAM).append("json");

		logger.debug("GET " + url.toString());

		HttpGet request = new HttpGet(url.toString());

		try {
			HttpResponse response = httpClient.execute(request);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			// A 404 reply is not parsed as JSON; the caller gets a response with a 404 header and
			// a null schema instead.
			if (response.getStatusLine().getStatusCode() == AbstractHandler.NOT_FOUND) {
				result = new SchemaResponse();
				result.setResponseHeader(AbstractHandler.buildNotFoundHeader());
			} else {
				result = new Gson().fromJson(reader, SchemaResponse.class);
			}

			return result;
		} catch (Exception e) {
			// Only the message is kept, so the rethrown exception loses the original type and
			// stack trace.
			logger.error(e.getMessage());
			throw new Exception(e.getMessage());
		} finally {
			// Gives the pooled connection back whether or not the reply was read.
			request.releaseConnection();
		}
	}

	/**
	 * Creates the collection with the SolrJ collections API, passing the collection name both as
	 * the collection and as its config name, so a config of that name has to be in ZooKeeper
	 * already; SchemaService uploads it just before calling this.
	 */
	@Override
	public CreateSchemaResponse createSchema(String collectionName, List<Field> fields, Integer shards)
			throws Exception {
		CreateSchemaResponse result = new CreateSchemaResponse();

		CloudSolrServer server = null;
		try {
			// A fresh cloud client per call; the finally block shuts it down even when creation
			// throws.
			server = new CloudSolrServer(indexConnection.getZkHostsStr());
			CollectionAdminResponse response = CollectionAdminRequest
					.createCollection(collectionName, shards, collectionName, server);

			// Error messages in the reply are copied into the result rather than thrown, so a
			// failed creation can still return normally and callers have to check the result; a
			// null error list adds nothing.
			if (null != response.getErrorMessages()) {
				for (Map.Entry<String, String> error : response.getErrorMessages()) {
					result.addErrorMsg(error.getValue());
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new Exception(e.getMessage());
		} finally {
			if (server != null) {
				server.shutdown();
			}
		}

		return result;
	}

	/**
	 * Posts the field list, serialized by Gson as a JSON array, to base/mycoll/schema/fields and
	 * maps the reply onto AddFieldResponse; unlike getSchema, a 404 body is parsed like any other
	 * reply.
	 */
	@Override
	public AddFieldResponse addFields(String collectionName, List<Field> fields) throws Exception {
		AddFieldResponse result = null;
		Gson gson = new Gson();

		StringBuilder url = new StringBuilder(indexConnection.solrHome()).append("/").append(collectionName).append("/")
				.append(SCHEMA_FIELD_URL_PREFIX);

		logger.debug("GET " + url.toString());

		HttpPost request = new HttpPost(url.toString());
		request.setHeader("Content-Type", "application/json");
		request.setEntity(new StringEntity(gson.toJson(fields)));
		try {
			HttpResponse response = httpClient.execute(request);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			result = gson.fromJson(reader, AddFieldResponse.class);

			return result;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new Exception(e.getMessage());
		} finally {
			request.releaseConnection();
		}
	}

	/**
	 * Runs the collections API delete as a GET, e.g.
	 * base/admin/collections?action=DELETE&name=mycoll&wt=json; the uploaded config in ZooKeeper
	 * is left for SchemaService to remove.
	 */
	@Override
	public DeleteSchemaResponse deleteSchema(String collectionName) throws Exception {
		DeleteSchemaResponse result = null;

		StringBuilder url =

				new StringBuilder(indexConnection.solrHome()).append("/").append(ADMIN_COLLECTION_URL_PREFIX)
						.append("?").append(ADMIN_ACTION_PARAM).append("DELETE").append("&")
						.append(COLLECTION_NAME_PARAM).append(collectionName).append("&").append(WT_PARAM)
						.append("json");

		logger.debug("GET " + url.toString());

		HttpGet request = new HttpGet(url.toString());

		try {
			HttpResponse response = httpClient.execute(request);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			result = new Gson().fromJson(reader, DeleteSchemaResponse.class);

			return result;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new Exception(e.getMessage());
		} finally {
			request.releaseConnection();
		}
	}

	/**
	 * GET method
	 */
	@Override
	public ListAllSchemaResponse listAllSchemas() throws Exception {
		ListAllSchemaResponse result = null;

		// Builds base/admin/collections?action=LIST&wt=json; the collection names come back in the
		// parsed reply.
		StringBuilder url =

				new StringBuilder(indexConnection.solrHome()).append("/").append(ADMIN_COLLECTION_URL_PREFIX)
						.append("?").append(ADMIN_ACTION_PARAM).append("LIST").append("&").append(WT_PARAM)
						.append("json");

		logger.debug("GET " + url.toString());

		HttpGet request = new HttpGet(url.toString());

		try {
			HttpResponse response = httpClient.execute(request);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			// The same 404 handling as getSchema, giving a 404 header and a null collection list.
			if (response.getStatusLine().getStatusCode() == AbstractHandler.NOT_FOUND) {
				result = new ListAllSchemaResponse();
				result.setResponseHeader(AbstractHandler.buildNotFoundHeader());
			} else {
				result = new Gson().fromJson(reader, ListAllSchemaResponse.class);
			}

			return result;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new Exception(e.getMessage());
		} finally {
			request.releaseConnection();
		}
	}

}
