package com.welderio.index.bean;

/**
 * Gson target for the "error" object the index server sends with a failed request.
 */
public class ErrorDetail {

	private String msg;
	/**
	 * Stays 0 when the reply carries no code, the int default.
	 */
	private int code;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
