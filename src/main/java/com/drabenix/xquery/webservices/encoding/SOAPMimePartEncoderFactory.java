/*
 * Hands out one shared SOAPMimePartEncoder built from the stored name, part list, namespace and
 * RPC flag. The encoder is created on the first getEncoder call and reused afterwards, so the
 * QueryRuntime passed on later calls is ignored. The overloads that take header and binding
 * arguments simply forward to the single-argument version.
 */
package com.drabenix.xquery.webservices.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import java.util.List;

public class SOAPMimePartEncoderFactory extends AbstractEncoderFactory
{
	final QName                             m_name;
	final CharArrayReference                m_namespace;
	final boolean                           m_isRPC;
	final List                              m_input;

	public SOAPMimePartEncoderFactory(QName name, List input, CharArrayReference namespace, boolean isRPC)
	{
		m_name = name;
		m_input = input;
		m_namespace = namespace;
		m_isRPC = isRPC;
	}

	public Encoder getEncoder(QueryRuntime queryRuntime)
	{
		// m_encoder is the inherited cache; because the encoder is reused, begin resets its part
		// counter for each message.
		if (m_encoder == null)
			m_encoder = new SOAPMimePartEncoder(queryRuntime, m_input, m_name, m_namespace, m_isRPC);

		return m_encoder;
	}

	public Encoder getEncoder(QueryRuntime queryRuntime, MessageHeader header, MessageBinding binding)
	{
		return getEncoder(queryRuntime);
	}

	public Encoder getEncoder(QueryRuntime queryRuntime, MessageHeader header)
	{
		return getEncoder(queryRuntime);
	}
}
