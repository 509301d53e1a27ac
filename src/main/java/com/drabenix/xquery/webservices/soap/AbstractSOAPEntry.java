package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArrayReferenceTokenizer;
import com.drabenix.xquery.webservices.mime.MIMEConstants;
import com.drabenix.xquery.webservices.mime.MIMEContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for SOAP body, header and fault entries. Each entry carries the literal flag, the
 * encodingStyle and the namespace, and its content type is text/xml.
 */
abstract public class AbstractSOAPEntry extends MIMEContent
{
	/**
	 * associated message is literal
	 */
	protected boolean m_isLiteral;

	/**
	 * list of URIs that defines the serialization rules
	 */
	protected String m_encodingStyle; // may be null

	/**
	 * namespace URI to apply to the content of the soap message
	 */
	protected CharArrayReference m_namespace;

	/**
	 * Constructs an entry with text/xml content.
	 */
	public AbstractSOAPEntry()
	{
		super(null, MIMEConstants.TEXT_XML);
	}

	/**
	 * @return true if associated message is literal
	 */
	public boolean isLiteral()
	{
		return m_isLiteral;
	}

	/**
	  * Sets the value of isLiteral.
	  * @param isLiteral true if associated message is literal
	  */
	public void setLiteral(boolean isLiteral)
	{
		m_isLiteral = isLiteral;
	}

	/**
	 * @return value(s) of the encodingStyle
	 */
	public String getEncodingStyle()
	{
		return m_encodingStyle;
	}

	/**
	  * Sets the value(s) of the encodingStyle attribute.
	 * @param uris encodingStyle URIs separated by spaces
	 * @throws TLException if an error occurs
	 */
	 public void setEncodingStyle(String uris) throws TLException
	 {
		 // Stored unchecked here; SOAPContent overrides this to require the SOAP encoding URI.
		 m_encodingStyle = uris;
	 }
	 
	 /**
	 * @return URI to apply to the content of the soap message
	 */
	public CharArrayReference getNamespace()
	{
		return m_namespace;
	}

	/**
	  * Sets the URI to apply to the content of the soap message
	  * @param namespace URI
	  */
	public void setNamespace(CharArrayReference namespace)
	{
		m_namespace = namespace;
	}

	/**
	 * Parse a list and return its tokens into a list
	 * @param list to be parsed URIs separated by spaces
	 * @return List of CharArrayReference
	 */
	protected List parseList(CharArrayReference list)
	{
		List parsed = new ArrayList();

		// A null list gives an empty list, never null.
		if (list != null)
		{
			CharArrayReferenceTokenizer tokenizer = new CharArrayReferenceTokenizer(list);
			CharArrayReference token = null;
			while ((token = tokenizer.nextToken()) != null)
			{
				parsed.add(token);
			}
		}
		return parsed;
	}
}
