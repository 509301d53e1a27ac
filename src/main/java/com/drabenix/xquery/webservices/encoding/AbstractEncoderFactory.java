package com.drabenix.xquery.webservices.encoding;

/**
 * Base of the encoder factories that create their encoder once and hand out the same instance.
 */
public abstract class AbstractEncoderFactory implements EncoderFactory
{
	/**
	 * The encoder, created on first use; <code>null</code> until then.
	 */
	protected Encoder m_encoder;
}
