package com.drabenix.xquery.webservices.encoding;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

/**
 * Creates the decoder that reads the response message of a web-service call.
 */
public interface DecoderFactory
{
	/**
	 * Returns a decoder for a message.
	 *
	 * @param queryRuntime The runtime of the calling query.
	 * @param header The transport headers of the response.
	 * @param binding The binding of the message to be decoded.
	 * @return The decoder.
	 */
	Decoder getDecoder(QueryRuntime queryRuntime, MessageHeader header, MessageBinding binding);
}
