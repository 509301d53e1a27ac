package com.drabenix.xquery.webservices.mime;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.mime.io.MIMEEncodingWriter;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.WSDLRuntimeException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class represents an <code>MIMEEncoder</code> reference suitable for
 * encoding query/stylesheet output into MIME messages.
 */
public class MIMEEncoder implements Encoder
{
	protected final QueryRuntime m_queryRuntime;
	protected final MessageHeader m_header;
	protected final MIMEContent m_binding;
	protected final CharArrayReference m_contentType;
	protected final CharArrayReference m_encoding;

	/**
	 * Constructs an <code>MIMEEncoder</code> with the supplied context.
	 * 
	 * @param queryRuntime
	 *            The <code>QueryRuntime</code> for this <code>Encoder</code>
	 *            to use.
	 * @param messageHeader
	 *            The <code>MessageHeader</code> of the message.
	 * @param mimeBinding
	 *            The <code>MIMEContent</code> binding of the message.
	 */
	public MIMEEncoder(QueryRuntime queryRuntime, MessageHeader messageHeader, MessageBinding mimeBinding)
	{
		assert queryRuntime != null : "MIMEEncoder(): queryRuntime is null";
		assert messageHeader != null : "MIMEEncoder(): header is null";
		assert mimeBinding != null : "MIMEEncoder(): binding is null";

		m_queryRuntime = queryRuntime;
		m_header = messageHeader;
		// The binding must be a MIMEContent, or the cast throws.
		m_binding = (MIMEContent) mimeBinding;

		m_contentType = m_binding.getContentType();
		// The transfer encoding is fixed by the content type when the encoder is built; a part
		// without a type gets the default encoding.
		m_encoding = (m_contentType != null) ?
			MIMEEncodingTranslator.getEncoding(m_contentType) : MIMEConstants.DEFAULT_ENCODING;
	}

	/**
	 * Begins encoding into the <code>OutputStream</code>.
	 */
	public void begin(OutputStream outputStream) throws TLException
	{
		// Nothing to be done
	}

	/**
	 * Encodes the content of an <code>InputSequence</code> into a
	 * <code>OutputStream</code>.
	 * 
	 * @param name
	 *            The name of the part as it appears under the input or output
	 *            elements.
	 * @param inputSequence
	 *            The <code>InputSequence</code> for this <code>Encoder</code>
	 *            to use.
	 * @param outputStream
	 *            The <code>OutputStream</code> for this <code>Encoder</code>
	 *            to write to.
	 */
	public void encode(QName name, InputSequence inputSequence, OutputStream outputStream) throws TLException
	{
		assert name != null : "MIMEEncoder::encode(): name is null";
		assert inputSequence != null : "MIMEEncoder::encode(): inputSequence is null";
		assert outputStream != null : "MIMEEncoder::encode(): outputStream is null";

		try {
			// An empty sequence writes nothing, not even an empty part.
			if (inputSequence.next()) {
				// Create a MIME encoding outputstream to encode XML encoded
				// output
				MIMEEncodingWriter mimeWriter = new MIMEEncodingWriter(m_encoding, outputStream);
				// Create a serializer to stream the sequence to the output
				OutputSequenceSerializer out = new OutputSequenceSerializer(outputStream, mimeWriter);
				// The first next() already moved to an item, so storeAll runs before the next test
				// to avoid skipping it.
				do {
					inputSequence.storeAll(out, 0);
				}
				while (inputSequence.next());
				// Flushing writes out any encoded bytes still held by the writer.
				mimeWriter.flush();
			}
		}
		catch (IOException ioException) {
			assert false : "MIMEEncoder::encode(): IOException";
			throw new TLException(ioException);
		}
		catch (WSDLRuntimeException wsdlException) {
			// Runtime wrappers are unwrapped to rethrow the checked TLException that caused them.
			throw wsdlException.getOriginator();
		}
	}

	/**
	 * Encodes the content of a <code>TypedValue</code>.
	 */
	public void encode(QName name, TypedValue typedValue, OutputStream encodedOutputStream) throws TLException
	{
		assert name != null : "MIMEEncoder::encode(): name is null";
		assert typedValue != null : "MIMEEncoder::encode(): typedValue is null";
		assert encodedOutputStream != null : "MIMEEncoder::encode(): outputStream is null";

		try {
			// A zero-length value writes nothing.
			if (typedValue.length() > 0) {
				MIMEEncodingWriter mimeWriter = new MIMEEncodingWriter(m_encoding, encodedOutputStream);
				mimeWriter.write(typedValue.getArray(), typedValue.getOffset(), typedValue.getLength());
				mimeWriter.flush();
			}
		}
		catch (IOException ioException) {
			assert false : "MIMEEncoder::encode(): IOException";
			throw new TLException(ioException);
		}
		catch (WSDLRuntimeException wsdException) {
			throw wsdException.getOriginator();
		}
	}

	/**
	 * Ends encoding into the <code>OutputStream</code>.
	 */
	public void end(OutputStream outputStream) throws TLException
	{
		// Nothing to be done
	}

	public final CharArrayReference getContentType()
	{
		return m_contentType;
	}

	public final CharArrayReference getContentTransferEncoding()
	{
		return m_encoding;
	}
}
