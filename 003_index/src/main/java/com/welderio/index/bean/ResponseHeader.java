package com.welderio.index.bean;

/**
 * Gson target for the "responseHeader" object of every index server reply. The status is kept as
 * text, so the synthetic "404" header and a parsed 0 are read the same way.
 */
public class ResponseHeader {

	private String status;
	/**
	 * Named exactly as the JSON key "QTime", which Gson matches by field name by default.
	 */
	private int QTime;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getQTime() {
		return QTime;
	}

	public void setQTime(int qTime) {
		this.QTime = qTime;
	}
}
