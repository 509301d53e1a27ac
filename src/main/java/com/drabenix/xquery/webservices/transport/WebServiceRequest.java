package com.drabenix.xquery.webservices.transport;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * Provides access to a particular web service method. 
 */
public interface WebServiceRequest {

	/**
	 * Sets the specified name/value pair in the header. 
	 */
    public void setHeader(
        CharArrayReference          property,
        CharArrayReference          value
            ) throws TLException; 
}
