package com.drabenix.xquery.webservices.encoding;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

/**
 * A factory for creating decoders. <br>
 * 
 */
public class DIMEDecoderFactory extends AbstractDecoderFactory {

	/**
	 * Create a Decoder 
	 *
	 */
	public Decoder getDecoder(QueryRuntime queryRuntime,
	                          MessageHeader header,
	                          MessageBinding binding) {

		// This factory never produces a decoder; callers receive null.
		return null;
	}
}
// end of DIMEDecoderFactory.java
