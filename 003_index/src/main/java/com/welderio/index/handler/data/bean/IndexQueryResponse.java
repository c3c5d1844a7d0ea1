/*
 * Gson fills this bean from the JSON body of a select request by matching field names. On a 404,
 * IndexDataHandler builds it by hand and sets only a header whose status is "404".
 */
package com.welderio.index.handler.data.bean;

import com.welderio.index.bean.ErrorDetail;
import com.welderio.index.bean.ResponseHeader;

/**
 * query response parser bean.
 *
 * mapping structure
 * {
 * 		"responseHeader":
 *  	{
 *  	 	"status":0,
 *  	 	"QTime":3171
 *  	 	},
 *  	"response":{"numFound":2,Start:0,"docs":
 *       						[{"id":"1","firstName":"Hello"},{"id":"2","lastName":"World Wide"}] 
 *       						}
 * }
 */
public class IndexQueryResponse {
	
	private ResponseHeader responseHeader;
	/**
	 * Holds numFound, start and the documents; it stays null when the reply carries no response
	 * object, such as on a 404.
	 */
	private IndexData response;
	/**
	 * This is set only when the server reply includes an error object.
	 */
	private ErrorDetail error;

	public ResponseHeader getResponseHeader() {
		return responseHeader;
	}
	public void setResponseHeader(ResponseHeader responseHeader) {
		this.responseHeader = responseHeader;
	}
	public IndexData getResponse() {
		return response;
	}
	public void setResponse(IndexData response) {
		this.response = response;
	}
	public ErrorDetail getError() {
		return error;
	}
	public void setError(ErrorDetail error) {
		this.error = error;
	}
}
