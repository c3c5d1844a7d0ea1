/*
 * Carries a collection's schema with its response header; after a 404 the handler leaves schema
 * null, which SchemaService checks first.
 */
package com.welderio.index.handler.schema.bean;

import com.welderio.index.bean.ResponseHeader;

public class SchemaResponse {

	private ResponseHeader responseHeader;
	private Schema schema;

	public ResponseHeader getResponseHeader() {
		return responseHeader;
	}

	public void setResponseHeader(ResponseHeader responseHeader) {
		this.responseHeader = responseHeader;
	}

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

}
