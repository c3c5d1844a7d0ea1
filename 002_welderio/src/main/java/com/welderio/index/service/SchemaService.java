/*
 * Manages index collections through a schema handler built once from the connection info, and for
 * creation and deletion also works on the ZooKeeper configuration tree directly. createSchema
 * writes a temporary configuration folder from the given fields, uploads it under the collection
 * name, then asks the handler to create the collection, and drops the temporary folder in a
 * finally block. The shorter createSchema overloads only fill in the shard count and temporary
 * directory before calling the four-argument form. deleteSchema removes the collection through the
 * handler first, then clears the uploaded configuration.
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

	/**
	 * Created once in the constructor from ApacheHttpHandlerFactory; every call except the
	 * ZooKeeper work goes through it.
	 */
	private ISchemaHandler handler;
	private IndexConnectionInfo indexConnection;
	
	public SchemaService(IndexConnectionInfo indexConnection) {
		this.indexConnection = indexConnection;
		
		ApacheHttpHandlerFactory handlerFactory = new ApacheHttpHandlerFactory(indexConnection);
		this.handler = handlerFactory.createSchemaHandler();
	}
	

	/**
	 * 获得schema
	 * @return
	 * @throws Exception
	 */
	public SchemaResponse getSchema(String collectionName) throws Exception{
		SchemaResponse response = this.handler.getSchema(collectionName);
		Schema schema = response.getSchema();
		if(null != schema) {
			// Names are decoded in place before filtering, so the internal-field check below
			// compares decoded names.
			for(Field field : schema.getFields()){
				field.setName(Field.decodeHBaseFeildName(field.getName()));
			}
			
			//过滤内部字段
			List<Field> filtered = new ArrayList<Field>();
			for(Field field : schema.getFields()){
				// Drops Solr's internal _version_ and _root_ fields, so [id, cf1:col1, _version_]
				// comes back as [id, cf1:col1].
				if(!field.getName().equals("_version_") && !field.getName().equals("_root_")) {
					field.setName(Field.decodeHBaseFeildName(field.getName()));
					filtered.add(field);
				}
			}
			// The filtered list replaces the list in the response's own schema object, so the
			// returned response carries it.
			schema.setFields(filtered);
			return response;
		} else {
			// With no schema in the response, it is returned unchanged.
			return response;
		}
	}
	
	public List<String> listAllSchemas() throws Exception{
		ListAllSchemaResponse response = this.handler.listAllSchemas();
		return response.getCollections();
	}
	
	/**
	 * 创建schema
	 * @return
	 * @throws Exception
	 */
	public CreateSchemaResponse createSchema(String collectionName, List<Field> fields, Integer shards, String tempZKDir) throws Exception{
		// Stays null until the folder is created, so the finally block only drops a folder that
		// exists.
		String confDir = null;
		SchemaConf schemaConf = new SchemaConf(collectionName, tempZKDir);
		
		ZkAdapter zkAdapter = new ZkAdapter(this.indexConnection.getZkHostsStr());
		CreateSchemaResponse response = null;
		try {
			confDir = schemaConf.createTempConfigurationFolder(fields);
			SolrZkClient zkClient = zkAdapter.getSolrZkClient();
			// The configuration is uploaded under the collection name before the handler's create
			// request is sent.
			ZkController.uploadConfigDir(zkClient, new File(confDir), collectionName);
			zkClient.close();
			
			response = this.handler.createSchema(collectionName, fields, shards);
		} finally {			
			// Runs whether the upload or the create call fails, closing the adapter and removing
			// the temporary folder.
			zkAdapter.close();
			if(null != confDir) {
				schemaConf.dropTempConfigurationFolder(confDir);
			}
		}
		return response;
	}
	
	/**
	 * 创建schema
	 * @return
	 * @throws Exception
	 */
	public CreateSchemaResponse createSchema(String collectionName, List<Field> fields, Integer shards) throws Exception {
		// A null shard count falls back to the connection's shard size; with null and a shard size
		// of 3, the collection gets 3 shards.
		Integer shardCount = shards != null ? shards : Integer.valueOf(this.indexConnection.getShardSize());
		return this.createSchema(collectionName, fields, shardCount, null);
	}
	
	/**
	 * 创建schema
	 * @param collectionName
	 * @param fields
	 * @param tempZKDir
	 * @return
	 * @throws Exception
	 */
	public CreateSchemaResponse createSchema(String collectionName, List<Field> fields, String tempZKDir) throws Exception
	{
		return this.createSchema(collectionName, fields, this.indexConnection.getShardSize(), tempZKDir);
	}
	
	/**
	 * 给collection添加字段
	 * @throws Exception
	 */
	public AddFieldResponse addFields(String collectionName, List<Field> fields) throws Exception{
		return this.handler.addFields(collectionName, fields);
	}
	
	public DeleteSchemaResponse deleteSchema(String collectionName) throws Exception{
		// The handler's delete runs first; the configuration is cleaned afterwards, and a failure
		// there is rethrown as a RuntimeException that carries only the message.
		DeleteSchemaResponse response = this.handler.deleteSchema(collectionName);
		ZkAdapter zkAdapter = new ZkAdapter(this.indexConnection.getZkHostsStr());
		SolrZkClient zkClient = zkAdapter.getSolrZkClient();
		try {
			// Removes /configs/<collectionName>, the path createSchema filled through
			// uploadConfigDir.
			zkClient.clean("/configs/" + collectionName);
			zkClient.close();
		}catch(Exception e) {
			throw new RuntimeException(e.getMessage());
		}finally{
			zkAdapter.close();
		}
		return response;
	}
}
