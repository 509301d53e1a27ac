package com.drabenix.xquery.webservices.transport;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * The transport side of a web service that sends the request; it carries the transport headers
 * of the request.
 */
public interface RequestService extends WebService
{
	/**
	 * Sets a header of the requests that follow.
	 *
	 * @param name The header name.
	 * @param value The header value.
	 * @throws TLException When the header cannot be set.
	 */
	void setHeader(CharArrayReference name, CharArrayReference value) throws TLException;
}
