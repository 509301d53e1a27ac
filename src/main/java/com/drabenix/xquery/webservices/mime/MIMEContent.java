package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;

/**
 * Class <code>MIMEContent</code> specifies a MIME message part. The
 * <code>MimeContent</code> element is discovered only under the input or
 * output tags of a WSDL binding operation
 */
public class MIMEContent extends MessageBinding
{
	/**
	 * May be null if set so explicitly; MIMEEncoder then uses the default encoding.
	 */
	protected CharArrayReference m_contentType;

	/**
	 * Constructs a <code>MimeContent</code> with a default content-type
	 * <code>DEFAULT_MIME_TYPE</code>
	 * 
	 * @param qName
	 *            The <code>Qname</code> of this MIME part.
	 */
	public MIMEContent(QName qName)
	{
		// Parts declared without a type default to text/plain.
		this(qName, MIMEConstants.DEFAULT_MIME_TYPE);
	}

	/**
	 * Constructs a <code>MimeContent</code> with a specific content-type.
	 * 
	 * @param qName
	 *            The <code>Qname</code> of this MIME part.
	 * @param contentType
	 *            The MIME content-type of this MIME part.
	 */
	public MIMEContent(QName qName, CharArrayReference contentType)
	{
		super(qName);
		m_contentType = contentType;
	}

	/**
	 * Returns the content-type of this MIME part.
	 * 
	 * @return The MIME content-type of this MIME part.
	 */
	public final CharArrayReference getContentType()
	{
		return m_contentType;
	}

	/**
	 * Sets the content-type of this MIME part.
	 * 
	 * @param contentType
	 *            The content-type.
	 */
	public final void setContentType(CharArrayReference contentType)
	{
		m_contentType = contentType;
	}
}
