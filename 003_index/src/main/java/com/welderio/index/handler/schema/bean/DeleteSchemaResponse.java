/*
 * Holds the reply to a collection delete, a response header and an error detail, filled by Gson in
 * the schema handler; error stays null when the reply has none.
 */
package com.welderio.index.handler.schema.bean;

import com.welderio.index.bean.ErrorDetail;
import com.welderio.index.bean.ResponseHeader;

public class DeleteSchemaResponse {

	private ResponseHeader responseHeader;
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
