package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.transport.WebService;

/**
 * The protocol-specific part of a WSDL binding (SOAP, HTTP); it turns a bound operation into the
 * web service that runs it.
 */
public interface BindingExtension
{
	/**
	 * Tells whether an operation of the binding can be run at the given address.
	 *
	 * @param queryRuntime The current runtime.
	 * @param baseURI The address of the port.
	 * @param binding The binding.
	 * @param operation The bound operation.
	 * @return <code>true</code> when the operation can be compiled.
	 */
	boolean isCompatible(QueryRuntime queryRuntime, CharArrayReference baseURI, Binding binding, Operation operation);

	/**
	 * Builds the web service that runs an operation of the binding.
	 *
	 * @param queryRuntime The current runtime.
	 * @param baseURI The address of the port.
	 * @param binding The binding.
	 * @param operation The bound operation.
	 * @return The web service.
	 * @throws TLException When the operation cannot be compiled.
	 */
	WebService compile(QueryRuntime queryRuntime, CharArrayReference baseURI, Binding binding, Operation operation) throws TLException;
}
