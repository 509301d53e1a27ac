package com.drabenix.xquery.webservices.soap;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public interface SOAP
{
	/**
	 * The only transport URI that SOAPBinding accepts.
	 */
	String HTTP_TRANSPORT = "http://schemas.xmlsoap.org/soap/http";

	/**
	 * value of SOAP encoding
	 */
	CharArrayReference SOAP_ENCODING = new CharString("http://schemas.xmlsoap.org/soap/encoding/");

	/**
	 * value of RPC style binding
	 */
	CharArrayReference RPC_STYLE = new CharString("rpc");

	/**
	 * value of document style binding
	 */
	CharArrayReference DOCUMENT_STYLE = new CharString("document");

	/**
	 * value for use attribute
	 */
	CharArrayReference USE_LITERAL = new CharString("literal");

	/**
	 * value for use attribute
	 */
	CharArrayReference USE_ENCODED = new CharString("encoded");
}
