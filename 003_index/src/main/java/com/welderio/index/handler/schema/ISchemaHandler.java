/*
 * Declares the schema operations on a search collection (list all, read one, create, add fields,
 * delete) and the URL path pieces and query-parameter prefixes that implementations join onto a
 * server base address.
 */
package com.welderio.index.handler.schema;

import com.welderio.index.handler.schema.bean.AddFieldResponse;
import com.welderio.index.handler.schema.bean.CreateSchemaResponse;
import com.welderio.index.handler.schema.bean.DeleteSchemaResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.ListAllSchemaResponse;
import com.welderio.index.handler.schema.bean.SchemaResponse;

import java.util.List;

public interface ISchemaHandler {
	
	public static final String ADMIN_COLLECTION_URL_PREFIX="admin/collections";
	public static final String SCHEMA_URL_PREFIX="schema";
	/**
	 * Resolves to "schema/fields", the path of the field list under a collection.
	 */
	public static final String SCHEMA_FIELD_URL_PREFIX=SCHEMA_URL_PREFIX+"/fields";
	
	/**
	 * Each prefix ends with "=" so the value is appended directly, e.g. WT_PARAM plus "json" gives
	 * "wt=json".
	 */
	public static final String WT_PARAM="wt=";
	public static final String ADMIN_ACTION_PARAM="action=";
	public static final String COLLECTION_NAME_PARAM="name=";
	
	public ListAllSchemaResponse listAllSchemas() throws Exception;

	public SchemaResponse getSchema(String collectionName) throws Exception;

	public CreateSchemaResponse createSchema(String collectionName, List<Field> fields, Integer shards) throws Exception;

	public AddFieldResponse addFields(String collectionName, List<Field> fields) throws Exception;

	public DeleteSchemaResponse deleteSchema(String collectionName) throws Exception;

}
