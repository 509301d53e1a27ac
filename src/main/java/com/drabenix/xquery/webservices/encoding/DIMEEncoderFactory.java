package com.drabenix.xquery.webservices.encoding;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

/**
 * A factory for creating encoders. <br>
 * 
 */
public class DIMEEncoderFactory extends AbstractEncoderFactory {

	/**
	 * Holds no state; every call to getEncoder behaves the same.
	 */
	public DIMEEncoderFactory() {
	}

	/**
	 * Create an Encoder 
	 *
	 */
	public Encoder getEncoder(QueryRuntime queryRuntime,
	                          MessageHeader header,
	                          MessageBinding binding) {

		// This factory never produces an encoder; callers receive null.
		return null;
	}
}
// end of DIMEEncoderFactory.java
