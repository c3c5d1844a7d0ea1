/*
 * Carries the ResultScanner opened by QueryCriterion.query to the caller, who iterates it to read
 * the matching rows.
 */
package com.welderio.hbaseclient.core;

import org.apache.hadoop.hbase.client.ResultScanner;

public class QueryResult {

	private ResultScanner resultScanner;

	public QueryResult() {

	}

	public ResultScanner getResultScanner() {
		return resultScanner;
	}

	public void setResultScanner(ResultScanner resultScanner) {
		this.resultScanner = resultScanner;
	}

}
