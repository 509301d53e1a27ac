package com.drabenix.xquery.webservices.transport;

import com.drabenix.xquery.webservices.encoding.DecoderFactory;

/**
 * The transport side of a web service that receives the response.
 */
public interface ResponseService
{
	/**
	 * Sets the factory of the decoders that read the responses.
	 *
	 * @param decoderFactory The decoder factory.
	 */
	void setDecoderFactory(DecoderFactory decoderFactory);
}
