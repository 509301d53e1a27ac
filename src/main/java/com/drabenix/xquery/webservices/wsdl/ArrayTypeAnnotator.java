/*
 * Attaches a parsed SOAP array type to a schema component whose definition carries the arrayType
 * attribute in the WSDL namespace. onDefinition builds that attribute's qualified name from the
 * two constants and parses its value against the parser context's prefix mapping and name table.
 * It then stores the result as the component's annotation. onAppInfo adds nothing, and getInstance
 * hands out one shared instance.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.common.Attributes;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.compiler.schema.ComponentAnnotator;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.webservices.SOAPArrayType;
import com.drabenix.xquery.webservices.soap.SOAPException;

import java.text.ParseException;

public class ArrayTypeAnnotator implements ComponentAnnotator
{
	public final void onDefinition(QNameTable nameTable, ParserContext context, SchemaComponent component, Attributes attrs) throws TLException
	{
		QName name = nameTable.get(SOAP_WSDL, ARRAY_TYPE);
		CharArrayReference type = attrs.getValue(name);
		if (type != null)
		{
			SOAPArrayType arrayType = null;

			try
			{
				arrayType = SOAPArrayType.parse(context.getPrefixMapping(), context.getNameTable(), type);
			}
			catch (ParseException e)
			{
				// A parse failure is reported with the parser's message and error offset; if that
				// call returns, arrayType is still null and null becomes the annotation.
				com.drabenix.xquery.common.Error.error(context, SOAPException.soapArrayTypeInvalid(e.getMessage(), e.getErrorOffset()));
			}

			component.setAnnotation(arrayType);
		}
	}

	public final OutputSequence onAppInfo(ParserContext context, SchemaComponent component) throws TLException
	{
		return null;
	}

	public static final ArrayTypeAnnotator getInstance()
	{
		return INSTANCE;
	}

	private static final ArrayTypeAnnotator INSTANCE = new ArrayTypeAnnotator();

	private static final String SOAP_WSDL = "http://schemas.xmlsoap.org/wsdl/";

	private static final String ARRAY_TYPE = "arrayType";
}
