/*
 * Wraps a WSDLException in an unchecked exception; getOriginator casts the cause back to recover
 * it.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.validation.exception.WSDLException;

public class WSDLRuntimeException extends RuntimeException 
{

	public WSDLRuntimeException (WSDLException exception)
	{
		super (exception);
	}
	public final WSDLException getOriginator () 
	{
		return ((WSDLException) getCause ()) ;
	}
}
