/*
 * Adds ZooKeeper config handling to the schema handler: creating a collection first writes a
 * temporary configuration folder from the fields, uploads it under the collection's name, then has
 * the handler create the collection, while deleting drops the collection before clearing
 * /configs/<name>. getSchema tidies the field list it returns, and the remaining methods pass
 * through to the handler.
 */
package com.welderio.index.service;

import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.ZkAdapter;
import com.welderio.index.handler.ApacheHttpHandlerFactory;
import com.welderio.index.handler.schema.ISchemaHandler;
import com.welderio.index.handler.schema.bean.AddFieldResponse;
import com.welderio.index.handler.schema.bean.CreateSchemaResponse;
import com.welderio.index.handler.schema.bean.DeleteSchemaResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.ListAllSchemaResponse;
import com.welderio.index.handler.schema.bean.Schema;
import com.welderio.index.handler.schema.bean.SchemaResponse;
import com.welderio.index.solr.schema.SchemaConf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.cloud.ZkController;
import org.apache.solr.common.cloud.SolrZkClient;

public class SchemaService {
	private ISchemaHandler handler;
	private IndexConnectionInfo indexConnection;

	public SchemaService(IndexConnectionInfo indexConnection) {
		this.indexConnection = indexConnection;
		handler = new ApacheHttpHandlerFactory(indexConnection).createSchemaHandler();
	}

	public SchemaResponse getSchema(String collectionName) throws Exception {
		SchemaResponse response = handler.getSchema(collectionName);
		Schema schema = response.getSchema();
		// After a 404 the handler leaves the schema null, so the response goes back as is.
		if (schema == null)
			return response;
		// Field objects are renamed in place, then the schema gets a new list without _version_
		// and _root_.
		List<Field> fields = schema.getFields();
		for (Field field : fields) {
			String name = field.getName();
			name = Field.decodeHBaseFeildName(name);
			field.setName(name);
		}
		List<Field> newFields = new ArrayList<Field>();
		for (Field field : fields) {
			// remove _version_ and _root_ fields
			if (field.getName().equals("_version_"))
				continue;
			if (field.getName().equals("_root_"))
				continue;
			String name = field.getName();
			name = Field.decodeHBaseFeildName(name);
			field.setName(name);
			newFields.add(field);
		}
		schema.setFields(newFields);
		return response;
	}

	/**
	 * Returns only the collection names from the LIST reply.
	 */
	public List<String> listAllSchemas() throws Exception {
		ListAllSchemaResponse response = handler.listAllSchemas();
		return response.getCollections();
	}

	/**
	 * The config folder is built and uploaded under the collection's name before the create call,
	 * because the handler names that same config when creating the collection. The finally block
	 * closes the ZooKeeper adapter and deletes the temporary folder, once created, even when
	 * upload or creation throws.
	 */
	public CreateSchemaResponse createSchema(String collectionName, List<Field> fields, Integer shards,
			String tempZKDir) throws Exception {
		String confDir = null;
		SchemaConf schemaConf = new SchemaConf(collectionName, tempZKDir);

		ZkAdapter zkAdapter = new ZkAdapter(indexConnection.getZkHostsStr());

		CreateSchemaResponse response = null;
		try {
			confDir = schemaConf.createTempConfigurationFolder(fields);
			SolrZkClient zkClient = zkAdapter.getSolrZkClient();
			ZkController.uploadConfigDir(zkClient, new File(confDir), collectionName);
			zkClient.close();

			response = handler.createSchema(collectionName, fields, shards);
		} finally {
			zkAdapter.close();
			if (null != confDir) {
				schemaConf.dropTempConfigurationFolder(confDir);
			}
		}

		return response;
	}

	public CreateSchemaResponse createSchema(String collectionName, List<Field> fields, Integer shards)
			throws Exception {
		// A null shards argument falls back to the connection's configured shard size, and no
		// temporary directory is passed.
		Integer shardCount = shards != null ? shards : Integer.valueOf(indexConnection.getShardSize());
		return createSchema(collectionName, fields, shardCount, null);
	}

	public CreateSchemaResponse createSchema(String collectionName, List<Field> fields, String tempZKDir)
			throws Exception {
		// Always uses the connection's configured shard size.
		return createSchema(collectionName, fields, Integer.valueOf(indexConnection.getShardSize()), tempZKDir);
	}

	public AddFieldResponse addFields(String collectionName, List<Field> fields) throws Exception {
		return handler.addFields(collectionName, fields);
	}

	/**
	 * The handler deletes the collection first, then the uploaded config at /configs/<name> is
	 * cleared; a ZooKeeper failure surfaces as a RuntimeException with only its message, after the
	 * collection delete has already happened.
	 */
	public DeleteSchemaResponse deleteSchema(String collectionName) throws Exception {
		DeleteSchemaResponse response = handler.deleteSchema(collectionName);

		ZkAdapter zkAdapter = new ZkAdapter(indexConnection.getZkHostsStr());
		SolrZkClient zkClient = zkAdapter.getSolrZkClient();

		try {
			zkClient.clean("/configs/" + collectionName);
			zkClient.close();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			zkAdapter.close();
		}

		return response;
	}

}
