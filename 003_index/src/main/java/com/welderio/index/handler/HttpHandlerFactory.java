/*
 * Declares the two handler kinds that a factory must build, and holds the connection info that
 * every concrete factory passes on to them.
 */
package com.welderio.index.handler;

import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.data.IIndexDataHandler;
import com.welderio.index.handler.schema.ISchemaHandler;

/**
 * Abstract factory for schema handlers and index data handlers.
 */
public abstract class HttpHandlerFactory {
	
	protected IndexConnectionInfo indexConnInfo;	
	
	/**
	 * Being private, this stops subclasses from skipping the connection info, because each must
	 * call the one-argument constructor.
	 */
	private HttpHandlerFactory(){}
	
	public HttpHandlerFactory(IndexConnectionInfo indexConnInfo){
		this.indexConnInfo = indexConnInfo;
	}
	
	public abstract ISchemaHandler createSchemaHandler();
	public abstract IIndexDataHandler createIndexDataHandler();

}
