package com.drabenix.xquery.webservices.encoding;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

/**
 * Creates the encoder that writes the request message of a web-service call.
 */
public interface EncoderFactory
{
	/**
	 * Returns an encoder for a message.
	 *
	 * @param queryRuntime The runtime of the calling query.
	 * @param header The transport headers of the request; an encoder may add to them.
	 * @param binding The binding of the message to be encoded.
	 * @return The encoder.
	 */
	Encoder getEncoder(QueryRuntime queryRuntime, MessageHeader header, MessageBinding binding);
}
