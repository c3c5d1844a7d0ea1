package com.welderio.index.handler.schema.bean;

import com.welderio.index.bean.ResponseHeader;

import java.util.List;

/**
 * Gson target for the collections LIST reply; collections stays null on a 404.
 */
public class ListAllSchemaResponse {

	private ResponseHeader responseHeader;
	private List<String> collections;

	public ResponseHeader getResponseHeader() {
		return responseHeader;
	}

	public void setResponseHeader(ResponseHeader responseHeader) {
		this.responseHeader = responseHeader;
	}

	/**
	 * Callers must check for null before iterating.
	 */
	public List<String> getCollections() {
		return collections;
	}
}
