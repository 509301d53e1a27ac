/*
 * Chooses a MIME decoder for a response from its Content-Type header, through one shared factory
 * instance.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.encoding.Decoder;
import com.drabenix.xquery.webservices.encoding.DecoderFactory;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * This class represents an <code>MIMEDecoderFactory</code> reference suitable
 * for creating <code>MIMEDecoder</code>.
 */
public class MIMEDecoderFactory implements DecoderFactory
{
	public Decoder getDecoder(QueryRuntime queryRuntime, MessageHeader messageHeader, MessageBinding output)
	{
		MIMEDecoder decoder = null;

		try {
			CharArrayReference type = messageHeader.getHeader(MIMEConstants.CONTENT_TYPE_TAG);
			// When there is no Content-Type header, or JavaMail cannot parse it, null is returned.
			// In that case doExecute reads no body on success and reports the HTTP status message
			// on an error.
			if (type != null) {
				ContentType contentType = new ContentType(type.toString());
				// Parameters are dropped, so "text/xml; charset=utf-8" gives the decoder
				// "text/xml".
				CharArrayReference caContentType = new CharString(contentType.getBaseType());
				decoder = new MIMEDecoder(messageHeader, output, caContentType);
			}
		}
		catch (ParseException mimeException) {
			// Default to no content-type
			decoder = null;
		}
		return decoder;
	}

	public static final MIMEDecoderFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The factory holds no state, so the private constructor and this single instance are all it
	 * needs.
	 */
	private static final MIMEDecoderFactory INSTANCE = new MIMEDecoderFactory();

	private MIMEDecoderFactory()
	{
	}
}
