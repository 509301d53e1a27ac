/*
 * Holds a named binding of a Message together with the encoder and decoder factories for it. Each
 * field is set on its own after construction, and the no-argument constructor leaves the name
 * null. getChildren always returns null here, and the name and message fields are protected, so
 * subclasses can reach them.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.webservices.encoding.DecoderFactory;
import com.drabenix.xquery.webservices.encoding.EncoderFactory;

import java.util.List;

public class MessageBinding
{
	public MessageBinding()
	{
	}

	public MessageBinding(QName name)
	{
		m_name = name;
	}

	public QName getName()
	{
		return m_name;
	}

	public Message getMessage()
	{
		return m_message;
	}

	public void setMessage(Message message)
	{
		m_message = message;
	}

	public void setEncoderFactory(EncoderFactory encoderFactory)
	{
		// The assertion rejects a null factory only when assertions are enabled; otherwise null is
		// stored.
		assert encoderFactory != null : "The EncodingFactory may not be null";
		m_encoderFactory = encoderFactory;
	}

	public EncoderFactory getEncoderFactory()
	{
		return m_encoderFactory;
	}

	public void setDecoderFactory(DecoderFactory decoderFactory)
	{
		assert decoderFactory != null : "The EncodingFactory may not be null";
		m_decoderFactory = decoderFactory;
	}

	public DecoderFactory getDecoderFactory()
	{
		return m_decoderFactory;
	}

	public List getChildren()
	{
		return null;
	}

	/** The name of this message binding */
	protected QName m_name;

	/** The message being bound */
	protected Message m_message;

	/** Handles encoding of this message */
	private EncoderFactory m_encoderFactory;

	/** Handles decoding of this message */
	private DecoderFactory m_decoderFactory;
}
