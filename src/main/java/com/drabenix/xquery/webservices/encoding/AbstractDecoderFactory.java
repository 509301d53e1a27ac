package com.drabenix.xquery.webservices.encoding;

/**
 * Base of the decoder factories that create their decoder once and hand out the same instance.
 */
public abstract class AbstractDecoderFactory implements DecoderFactory
{
	/**
	 * The decoder, created on first use; <code>null</code> until then.
	 */
	protected Decoder m_decoder;
}
