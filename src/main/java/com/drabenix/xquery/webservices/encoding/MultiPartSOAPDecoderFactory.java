package com.drabenix.xquery.webservices.encoding;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import java.util.List;

/**
 * Creates one decoder per query runtime and returns the same instance for calls with that runtime.
 */
public class MultiPartSOAPDecoderFactory extends AbstractDecoderFactory {
	// list of output arguments.
	private final List m_output;
	private final AttachmentCallback m_callback;
	private final boolean m_isRPC;
	private QueryRuntime m_runtime;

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

		// The queryRuntime is bound into the decoder; a different runtime gets a new decoder.
		if (m_decoder == null || m_runtime != queryRuntime) {
			m_decoder = new MultiPartSOAPDecoder(queryRuntime, m_output, m_callback, m_isRPC);
			m_runtime = queryRuntime;
		}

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
