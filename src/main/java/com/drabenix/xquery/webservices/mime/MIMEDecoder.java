/*
 * Turns an HTTP response body into a single MIME node in the result sequence, undoing any transfer
 * encoding implied by the response's base content type. The constructor fixes the type, the
 * encoding and the first output part's sequence type. All the work happens in decode, while begin
 * and end do nothing.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.AbstractDecoder;
import com.drabenix.xquery.webservices.mime.io.MIMENodeStreamer;
import com.drabenix.xquery.webservices.wsdl.Message;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.NamedSequenceType;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * This class supports the decoding of MIME messages.
 */
public class MIMEDecoder extends AbstractDecoder
{
	private final CharArrayReference m_type;
	private final CharArrayReference m_encoding;
	private final NamedSequenceType m_sequenceType;

	public MIMEDecoder(MessageHeader messageHeader, MessageBinding output, CharArrayReference type)
	{
		m_type = type;
		Message outputMessage = output.getMessage();
		List partList = outputMessage.getParts();
		// Only the first part of the output message is used, and an output message with no parts
		// throws here.
		m_sequenceType = (NamedSequenceType) partList.get(0);
		// A null type leaves the encoding null, and decode then passes the bytes on undecoded.
		m_encoding = (m_type != null) ? MIMEEncodingTranslator.getEncoding(type) : null;
	}

	public void begin(InputStream stream) throws TLException
	{
		// Nothing to be done
	}

	public void decode(InputStream stream, ResultSequence resultSequence) throws TLException
	{
		try {
			// The first byte is read ahead, waiting if needed, so only a response with no data
			// gives an empty result.
			PushbackInputStream pushbackStream = new PushbackInputStream(stream);
			int firstByte = pushbackStream.read();
			if (firstByte != -1) {
				// The byte read for the emptiness test is pushed back, so the decoder and the
				// streamer see the whole body.
				pushbackStream.unread(firstByte);
				// Decode the incoming data
				InputStream decodedStream = (m_encoding != null) ? MimeUtility.decode(pushbackStream, m_encoding.toString()) : pushbackStream;

				// Catalyze data into a MIME node
				MIMENodeStreamer mimeNodeStreamer = new MIMENodeStreamer();
				// The streamer reads the decoded body as a node of the part's sequence type and
				// MIME type, stores it into the result, and is released once it is stored.
				mimeNodeStreamer.attach(m_sequenceType, m_type, decodedStream, 0);
				mimeNodeStreamer.store(0, resultSequence, 0);
				mimeNodeStreamer.release();
			}
		}
		catch (IOException ioException) {
			throw new WSDLRuntimeException(null);
		}
		catch (MessagingException mimeException) {
			throw new WSDLRuntimeException(null);
		}
	}

	public void end(InputStream stream) throws TLException
	{
		// Nothing to be done
	}

	public CharArrayReference getMIMEType()
	{
		return m_type;
	}
}
