/*
 * Turns one set of index connection info into the concrete schema and data handlers. Each create
 * call returns a new handler built from the same connection info object, which the subclass
 * inherits from its parent.
 */
package com.welderio.index.handler;

import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.data.IIndexDataHandler;
import com.welderio.index.handler.data.impl.IndexDataHandler;
import com.welderio.index.handler.schema.ISchemaHandler;
import com.welderio.index.handler.schema.impl.SchemaHandler;

/**
 * To create data handler and schema handler using Apache Http to REST Index.
 */
public class ApacheHttpHandlerFactory extends HttpHandlerFactory {
	
	public ApacheHttpHandlerFactory(IndexConnectionInfo indexConnInfo){
		super(indexConnInfo);
	}

	@Override
	public ISchemaHandler createSchemaHandler() {
		return new SchemaHandler(this.indexConnInfo);
	}

	@Override
	public IIndexDataHandler createIndexDataHandler() {
		// The data handler makes its own HTTP client in its constructor, so each call here yields
		// an independent handler that the caller should close.
		return new IndexDataHandler(this.indexConnInfo);
	}

}
