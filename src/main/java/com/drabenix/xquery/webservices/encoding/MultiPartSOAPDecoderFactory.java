package com.drabenix.xquery.webservices.encoding;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import java.util.List;

/**
 * Creates one decoder and then returns the same instance on every call.
 */
public class MultiPartSOAPDecoderFactory extends AbstractDecoderFactory {
	// list of output arguments.
	private final List m_output;
	private final AttachmentCallback m_callback;
	private final boolean m_isRPC;

	public MultiPartSOAPDecoderFactory(List output, AttachmentCallback callback, boolean isRPC) {
		m_output = output;
		m_callback = callback;
		m_isRPC = isRPC;
	}

	/**
	 *	Obtain a decoder.
	 *
	 *	@param		queryRuntime	The query runtime for the current query.
	 */
	public Decoder getDecoder(QueryRuntime queryRuntime) {

		// The queryRuntime passed on the first call is bound into the decoder; later runtimes are
		// ignored.
		if (m_decoder == null)
			m_decoder = new MultiPartSOAPDecoder(queryRuntime, m_output, m_callback, m_isRPC);

		return m_decoder;
	}

	/**
	 *	Obtain a decoder.
	 *
	 *	@param		queryRuntime	The query runtime for the current query.
	 */
	public Decoder getDecoder(
		QueryRuntime queryRuntime, MessageHeader messageHeader,
		MessageBinding messageBinding) {

		// Header and binding are not used; every decoder comes from the stored output list,
		// callback and RPC flag.
		return getDecoder(queryRuntime);
	}
}
// end of MultiPartSOAPDecoderFactory.java
