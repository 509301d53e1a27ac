package com.drabenix.xquery.webservices.soap;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArrayReferenceTokenizer;
import com.drabenix.util.CharString;
import com.drabenix.validation.exception.WSDLException;

import java.util.ArrayList;
import java.util.List;

public class SOAPContent extends AbstractSOAPEntry
{
	/**
	 * list of SOAPHeaders
	 */
	private List m_headers;

	/**
	 * list of body parts
	 */
	private List m_bodyParts;

	/**
	 * Constructs an empty SOAPContent.
	 */
	public SOAPContent()
	{
		 m_headers = new ArrayList();
	}
	 
	public SOAPContent(
		CharArrayReference parts,
		boolean isLiteral,
		CharArrayReference encodingStyle,
		CharArrayReference namespace) throws TLException
	{
		super();
		// setParts parses the same list again and replaces this result.
		m_bodyParts = parseList(parts);
		setParts(parts);
		if (isLiteral)
		{
			// Literal content skips encodingStyle validation, so m_encodingStyle stays null.
			m_isLiteral = isLiteral;
		}
		else
		{ // not literal so encodingStyle must be valid else throws WSDLException
			m_isLiteral = false;
			if (! validateEncodingStyle(encodingStyle))
			{
				throw WSDLException.soapEncodingUnknown();
			}
		}
		m_namespace = namespace;

		m_headers = new ArrayList();
	}

	/**
	 * @param parts
	 */
	public void setParts(CharArrayReference parts)
	{
		m_bodyParts = parseList(parts);
	}

	/**
	 * @return body parts
	 */
	public List getParts()
	{
		return m_bodyParts;
	}

	/**
	 * @param header to add to the SOAPContent if not null
	 */
	public void addHeader(SOAPHeader header)
	{
		if (header != null)
		{
			m_headers.add(header);
		}
	}

	/**
	 * @return headers list
	 */
	public List getHeaders()
	{
		return m_headers;
	}

	/**
	 * Sets the value(s) of the encodingStyle attribute, verifying them.
	 * @param uris valid encodingStyle URIs separated by spaces
	 * @throws TLException if invalid list of URIs
	 */
	public void setEncodingStyle(String uris)
	throws TLException
	{
		// When the URIs are valid, only the SOAP encoding URI is stored and any other URIs in the
		// list are dropped.
		if (!validateEncodingStyle(new CharString(uris)))
		{
			throw WSDLException.soapEncodingUnknown();
		}
	}

	/**
	 * verify if list of URIs contain soap encoding
	 * @param encodingStyle list of valid URIs separated by spaces
	 * @return true if URI list contains soap encoding
	 */
	private boolean validateEncodingStyle(CharArrayReference encodingStyle)
	{
		if (encodingStyle == null)
		{
			return false;
		}
		CharArrayReferenceTokenizer tokenizer = new CharArrayReferenceTokenizer(encodingStyle);
		CharArrayReference uri = null;
		boolean isValid = false;
		while ((uri = tokenizer.nextToken()) != null)
		{
			if (SOAP.SOAP_ENCODING.equals(uri))
			{
				// Records the matched URI before the loop stops; a matched token is released
				// below, and unmatched ones are released inside the loop.
				m_encodingStyle = ((CharSequence)uri).toString();
				isValid = true;
				break;
			}
			uri.release();
		}
		// uri is non-null only after a break, that is, for the matched token.
		if (uri != null)
		{
			uri.release();
			uri = null;
		}
		return isValid;
	}
}
