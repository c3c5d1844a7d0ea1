package com.welderio.index.handler;

import com.welderio.index.bean.ResponseHeader;

public abstract class AbstractHandler {

    public static final int NOT_FOUND = 404;

    public static final int SERVER_ERROR = 500;

    public static final String HTTP_PROTOCOL_PREFIX = "http://";
    
    /**
     * Builds a header whose status is the string "404" (NOT_FOUND); callers use it to mark a
     * missing collection or path.
     */
    public static ResponseHeader buildNotFoundHeader(){
    		ResponseHeader response = new ResponseHeader();
		response.setStatus(String.valueOf(AbstractHandler.NOT_FOUND));
		return response;
    }
}
