/*
 * Defines namespace constants as prefix/URI pairs of CharArrayReference values. They cover the
 * engine's own tig and tlsp namespaces, XML Schema and schema instance, XPath functions, datatypes
 * and operators, XML, XSLT, local functions, WSDL 1.1 with its bindings, WSDL 2.0 and XHTML. A
 * PREFIX constant is mostly followed by its URI constant, and the two are linked only by name. A
 * few URIs have no prefix of their own, and two SOAP prefixes have no URI of their own.
 */
package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * The set of default namespaces supported by the query view.
 */
public interface Namespaces
{
	// Our namespace information
	public static final CharArrayReference TIG_PREFIX =
		new CharString("tig");
	/**
	 * Administrative pairs TIG_URI with a local name to build every tig function QName. TIG_PREFIX
	 * is the same prefix that QueryContext spells out in its key strings.
	 */
	public static final CharArrayReference TIG_URI = 
		new CharString("http://www.rainingdata.com/TigerLogic/namespaces/tig");

	// Our namespace information
	public static final CharArrayReference TLSP_PREFIX =
		new CharString("tlsp");
	public static final CharArrayReference TLSP_URI = 
		new CharString("http://www.rainingdata.com/TigerLogic/namespaces/stored-procedures");

	public static final CharArrayReference XS_PREFIX = 
		new CharString("xs");
	public static final CharArrayReference XS_URI = 
		new CharString("http://www.w3.org/2001/XMLSchema");
	/**
	 * XS_1999_URI has no prefix constant, so XS_PREFIX is the only schema prefix defined.
	 */
	public static final CharArrayReference XS_1999_URI = 
		new CharString("http://www.w3.org/1999/XMLSchema");
	public static final CharArrayReference FN_PREFIX = 
		new CharString("fn");
	/**
	 * The fn, xdt and op URIs are the function, datatype and operator namespaces.
	 * Collation.CODEPOINT is built from the same text as FN_URI followed by a collation path.
	 */
	public static final CharArrayReference FN_URI = 
		new CharString("http://www.w3.org/2003/05/xpath-functions");
	public static final CharArrayReference XDT_PREFIX = 
		new CharString("xdt");
	public static final CharArrayReference XDT_URI = 
		new CharString("http://www.w3.org/2003/05/xpath-datatypes");
	public static final CharArrayReference OP_PREFIX = 
		new CharString("op");
	public static final CharArrayReference OP_URI = 
		new CharString("http://www.w3.org/2003/01/xquery-operators");
	public static final CharArrayReference XML_PREFIX = 
		new CharString("xml");
	public static final CharArrayReference XML_URI = 
		new CharString("http://www.w3.org/XML/1998/namespace");
	public static final CharArrayReference XSLT_PREFIX = 
		new CharString("xsl");
	public static final CharArrayReference XSLT_URI = 
		new CharString("http://www.w3.org/1999/XSL/Transform");
	public static final CharArrayReference LOCAL_PREFIX = 
		new CharString("local");
	/**
	 * local is the prefix XQuery reserves for functions a query declares itself.
	 */
	public static final CharArrayReference LOCAL_URI = 
		new CharString("http://www.w3.org/2003/11/xquery-local-functions");

	public static final CharArrayReference XSI_PREFIX =
		new CharString("xsi");
	public static final CharArrayReference XSI_URI =
		new CharString("http://www.w3.org/2001/XMLSchema-instance");
	/**
	 * Two more schema-instance URIs are kept next to XSI_URI without prefixes, so XSI_PREFIX is
	 * the only instance prefix defined.
	 */
	public static final CharArrayReference XSI_1999_URI =
		new CharString("http://www.w3.org/1999/XMLSchema-instance");
	public static final CharArrayReference XSI_2000_URI =
		new CharString("http://www.w3.org/2000/10/XMLSchema-instance");

	// WSDL 1.1
	public static final CharArrayReference WSDL_PREFIX =
		new CharString("wsdl");
	public static final CharArrayReference WSDL_URI =
		new CharString("http://schemas.xmlsoap.org/wsdl/");
	/**
	 * The WSDL 1.1 binding prefixes soap, http and mime each pair with the URI directly after
	 * them.
	 */
	public static final CharArrayReference WSDL_SOAP_PREFIX =
		new CharString("soap");
	public static final CharArrayReference WSDL_SOAP_URI =
		new CharString("http://schemas.xmlsoap.org/wsdl/soap/");
	public static final CharArrayReference WSDL_HTTP_PREFIX =
		new CharString("http");
	public static final CharArrayReference WSDL_HTTP_URI =
		new CharString("http://schemas.xmlsoap.org/wsdl/http/");
	public static final CharArrayReference WSDL_MIME_PREFIX =
		new CharString("mime");
	public static final CharArrayReference WSDL_MIME_URI =
		new CharString("http://schemas.xmlsoap.org/wsdl/mime/");
	public static final CharArrayReference WSDL_SOAPENC_PREFIX =
		new CharString("soapenc");
	public static final CharArrayReference WSDL_SOAPENC_URI =
		new CharString("http://schemas.xmlsoap.org/soap/encoding/");
	public static final CharArrayReference WSDL_SOAPENV_PREFIX =
		new CharString("soapenv");
	public static final CharArrayReference WSDL_SOAPENV_URI =
		new CharString("http://schemas.xmlsoap.org/soap/envelope/");
	/**
	 * SOAP_ENVELOPE_PREFIX and SOAP_ENCODING_PREFIX are upper-case alternatives with no URI
	 * constant. The envelope and encoding URIs appear only as WSDL_SOAPENV_URI and
	 * WSDL_SOAPENC_URI above.
	 */
	public static final CharArrayReference SOAP_ENVELOPE_PREFIX =
		new CharString("SOAP-ENV");
	public static final CharArrayReference SOAP_ENCODING_PREFIX =
		new CharString("SOAP-ENC");

	// WSDL 2.0
	public static final CharArrayReference WSDL20_URI =
		new CharString("http://www.w3.org/2004/08/wsdl");
	/**
	 * WSDL20_URI has no prefix. The wsdli, wsdls, wrpc, wsoap and whttp prefixes cover the
	 * instance, simple-type, RPC, SOAP and HTTP parts, each followed by its URI.
	 */
	public static final CharArrayReference WSDL20_INSTANCE_PREFIX =
		new CharString("wsdli");
	public static final CharArrayReference WSD20_INSTANCE_URI =
		new CharString("http://www.w3.org/2004/08/wsdl-instance");
	public static final CharArrayReference WSDL20_SIMPLE_TYPES_PREFIX =
		new CharString("wsdls");
	public static final CharArrayReference WSDL20_SIMPLE_TYPES_URI =
		new CharString("http://www.w3.org/2004/08/wsdl-simple-types");
	public static final CharArrayReference WSDL20_RPC_PREFIX =
		new CharString("wrpc");
	public static final CharArrayReference WSDL20_RPC_URI =
		new CharString("http://www.w3.org/2004/08/wsdl/rpc");
	public static final CharArrayReference WSDL20_SOAP_PREFIX =
		new CharString("wsoap");
	public static final CharArrayReference WSDL20_SOAP_URI =
		new CharString("http://www.w3.org/2004/08/wsdl/soap12");
	public static final CharArrayReference WSDL20_HTTP_PREFIX =
		new CharString("whttp");
	public static final CharArrayReference WSDL20_HTTP_URI =
		new CharString("http://www.w3.org/2004/08/wsdl/http");

	public static final CharArrayReference XHTML_PREFIX =
		new CharString("xhtml");
	public static final CharArrayReference XHTML_URI =
		new CharString("http://www.w3.org/1999/xhtml");

}
