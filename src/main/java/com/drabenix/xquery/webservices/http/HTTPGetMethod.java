/*
 * Defines two shared message bindings for HTTP GET, keyed by QNames in the WSDL HTTP namespace.
 * HTTPBinding identifies an operation's input binding by comparing references to these instances.
 */
package com.drabenix.xquery.webservices.http;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;

/** Effectively an enumeration of the HTTP GET message bindings
 *  (urlEncoded and urlReplacement).
 */
public class HTTPGetMethod extends MessageBinding {
	
	public HTTPGetMethod(QName q){
		super(q);
	}
	
	/**
	 * The QNames must stay above URL_ENCODED and URL_REPLACEMENT. Static fields initialize in
	 * textual order, so moving them below would build both instances with null names.
	 */
	private static final QName URL_ENCODED_QNAME =
		new QName(new CharString("http://schemas.xmlsoap.org/wsdl/http/"),
				  new CharString("urlEncoded"));
	
	private static final QName URL_REPLACEMENT_QNAME =
		new QName(new CharString( "http://schemas.xmlsoap.org/wsdl/http/"), 
				  new CharString("urlReplacement"));
	
	public static final HTTPGetMethod URL_ENCODED = new HTTPGetMethod(URL_ENCODED_QNAME);
	public static final HTTPGetMethod URL_REPLACEMENT = new HTTPGetMethod(URL_REPLACEMENT_QNAME);
	
}
