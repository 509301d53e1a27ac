/*
 * Encodes message parts the same way SOAPEncoder does, except that a part whose name appears in
 * the attachment map is written as an element carrying only an href attribute instead of its
 * value. setAttachmentMap must be called before any encode call. Every encode call still advances
 * m_inputCounter, so later parts keep matching their m_input entries.
 */
package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class SOAPMimePartEncoder extends SOAPEncoder
{
	/**
	 * Maps a part's QName to its href value; any part not found in the map falls back to normal
	 * encoding.
	 */
	private Map                             m_attachmentMap;
	/**
	 * The unqualified href attribute. This initializer runs after the superclass constructor, so
	 * m_queryRuntime is already assigned when it is read.
	 */
	private final QName                     m_hrefQName = 
			m_queryRuntime.getNameTable().get(new CharString("href"));

	public SOAPMimePartEncoder(QueryRuntime queryRuntime, List input, QName name,
			CharArrayReference namespace, boolean isRPC)
	{
		super(queryRuntime, input, name, namespace, isRPC);
	}

	public void encode(QName name, InputSequence inputSequence, OutputStream outputStream) 
		throws TLException
	{
		assert (m_wrapper != null) : "SOAPRPCEncoder::encode(): m_wrapper is null.";
		assert (m_attachmentMap != null) : "SOAPMimePartEncoder::encode(QName, InputSequence, OutputStream): m_attachmentMap is null";

		CharArrayReference href = (CharArrayReference)m_attachmentMap.get(name);

		if (href != null)
		{
			addHREFElement(name, href);
			// Without this step, the next TypedValue part would read this part's m_input entry.
			m_inputCounter++;
		}
		else
			super.encode(name, inputSequence, outputStream);
	}

	public void encode(QName name, TypedValue typedValue, OutputStream outputStream) 
		throws TLException
	{
		assert (m_wrapper != null) : "SOAPRPCEncoder::encode(): m_wrapper is null.";
		assert (m_attachmentMap != null) : "SOAPMimePartEncoder::encode(QName, TypedValue, OutputStream): m_attachmentMap is null";

		CharArrayReference href = (CharArrayReference)m_attachmentMap.get(name);

		if (href != null)
		{
			addHREFElement(name, href);
			m_inputCounter++;
		}
		else
			super.encode(name, typedValue, outputStream);
	}

	/**
	 * Performs any cleanup necessary once the encoding process is completed.
	 */
	public void end(OutputStream outputStream) throws TLException 
	{
		m_wrapper.setComplete();
	}

	public final void setAttachmentMap(Map attachmentMap)
	{
		m_attachmentMap = attachmentMap;
	}

	private final void addHREFElement(QName partName, CharArrayReference href)
		throws TLException
	{
		m_wrapper.storeElement(null, partName, ARGUMENT_DEPTH, null, false);

		// Stored at ARGUMENT_DEPTH + 1 so that it attaches to the element stored just before it,
		// with no prefix.
		m_wrapper.storeAttribute(null, m_hrefQName, href, ARGUMENT_DEPTH + 1, null, null, true);
	}
}
