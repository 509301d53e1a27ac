/*
 * Supplies MIME encoders through one shared, stateless factory instance.
 */
package com.drabenix.xquery.webservices.mime;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.encoding.EncoderFactory;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

/**
 * This class represents an <code>MIMEEncoderFactory</code> reference suitable
 * for creating <code>MIMEEncoder</code>.
 */
public class MIMEEncoderFactory implements EncoderFactory
{

	public Encoder getEncoder(QueryRuntime queryRuntime, MessageHeader messageHeader, MessageBinding messageBinding)
	{
		// Builds a new encoder on every call. The binding must be a MIMEContent, since MIMEEncoder
		// casts it, and its content type fixes the transfer encoding.
		return new MIMEEncoder(queryRuntime, messageHeader, messageBinding);
	}

	public static final MIMEEncoderFactory getInstance()
	{
		return INSTANCE;
	}

	private static final MIMEEncoderFactory INSTANCE = new MIMEEncoderFactory();

	private MIMEEncoderFactory()
	{
	}
}
