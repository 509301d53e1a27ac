/*
 * Supplies the SOAP encoder and decoder for one operation, handing each its RPC flag and the input
 * or output part list. Each getEncoder call builds a new SOAPEncoder with the namespace most
 * recently given to setNamespace, so the namespace has to be set before encoders are requested.
 */
package com.drabenix.xquery.webservices.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import java.util.List;

public class SOAPFactory implements EncoderFactory, DecoderFactory
{
	private final boolean                   m_isRPC;
	private final List                      m_input;
	private final List                      m_output;
	private final QName                     m_operationQName;
	/**
	 * Not set by the constructor, so it stays null until setNamespace is called, and a null value
	 * makes SOAPEncoder skip its namespace steps.
	 */
	private CharArrayReference              m_namespace;

	public SOAPFactory(boolean isRPC, QName operationQName, List input, List output)
	{
		m_isRPC = isRPC;
		m_operationQName = operationQName;
		m_input = input;
		m_output = output;
	}

	public void setNamespace(CharArrayReference namespace)
	{
		m_namespace = namespace;
	}

	public Encoder getEncoder(QueryRuntime queryRuntime, MessageHeader header, MessageBinding input)
	{
		return new SOAPEncoder(queryRuntime, m_input, m_operationQName, m_namespace, m_isRPC);
	}

	public Decoder getDecoder(QueryRuntime queryRuntime, MessageHeader header, MessageBinding output)
	{
		return new SOAPDecoder(queryRuntime, m_output, m_isRPC);
	}
}
