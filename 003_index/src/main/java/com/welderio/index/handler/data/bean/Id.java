package com.welderio.index.handler.data.bean;

/**
 * A document reduced to its unique key, as returned by a query with fl=id.
 */
public class Id {

	/**
	 * The name must stay "id" to match the key in the reply.
	 */
	private String id;

	public Id(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
