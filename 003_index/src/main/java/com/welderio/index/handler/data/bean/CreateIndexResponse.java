/*
 * Gson maps the JSON reply of an import or update request by field name into this bean: the header
 * with status and timing, plus an error detail.
 */
package com.welderio.index.handler.data.bean;

import com.welderio.index.bean.ErrorDetail;
import com.welderio.index.bean.ResponseHeader;

/**
 * Create index response parser bean.
 *
 * mapping structure
 * {
 * 		"responseHeader":
 *  	{
 *  	 	"status":0,
 *  	 	"QTime":3171
 *  	 	}
 *  	}
 */
public class CreateIndexResponse {
	
	private ResponseHeader responseHeader;
	/**
	 * Gson leaves this null when the reply has no error object, so null together with status 0
	 * marks success.
	 */
	private ErrorDetail error;
	
	public ResponseHeader getResponseHeader() {
		return responseHeader;
	}
	
	public void setResponseHeader(ResponseHeader responseHeader) {
		this.responseHeader = responseHeader;
	}
	
	public ErrorDetail getError() {
		return error;
	}
	
	public void setError(ErrorDetail error) {
		this.error = error;
	}
	
}
