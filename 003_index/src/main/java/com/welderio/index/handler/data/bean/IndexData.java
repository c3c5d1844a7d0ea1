package com.welderio.index.handler.data.bean;

import java.util.List;

/**
 * Gson target for the "response" object of a query reply.
 */
public class IndexData {

	/**
	 * The total number of matches, which can be larger than docs.size() when the reply holds only
	 * one page.
	 */
	private long numFound;
	private long start;
	private List<Id> docs;

	public long getNumFound() {
		return numFound;
	}

	public long getStart() {
		return start;
	}

	public List<Id> getDocs() {
		return docs;
	}
}
