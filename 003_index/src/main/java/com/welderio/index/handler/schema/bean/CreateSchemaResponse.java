package com.welderio.index.handler.schema.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a collection creation: the error messages the server sent, none on success.
 */
public class CreateSchemaResponse {

	private List<String> errorMsg = new ArrayList<String>();

	public void addErrorMsg(String msg) {
		errorMsg.add(msg);
	}

	public List<String> getErrorMsg() {
		return errorMsg;
	}

	/**
	 * True until the first message is added; a single message makes the creation a failure.
	 */
	public boolean isSuccess() {
		return errorMsg.isEmpty();
	}
}
