/*
 * Hands out form-URL-encoders for HTTP message parts, creating a single FormURLEncoder on first
 * request and returning that same instance afterwards, so its first-parameter flag is shared by
 * every caller of this factory.
 */
package com.drabenix.xquery.webservices.http;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.encoding.AbstractEncoderFactory;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

/** Factory to generate FormURLEncoding encoders. */
public class FormURLEncoderFactory extends AbstractEncoderFactory {

  /** Get the URL encoder. */
  public Encoder getEncoder(QueryRuntime runtime, MessageHeader header,
							MessageBinding binding) {
	if (m_encoder == null) {
	  m_encoder = new FormURLEncoder();
	}
	return m_encoder;
  }

}
