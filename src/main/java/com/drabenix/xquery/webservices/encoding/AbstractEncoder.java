package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;

import java.io.OutputStream;

/**
 * An implementation of the Encoder is responsible for writing to an output stream the xQuery data
 * from the Input Sequence one byte at a time in the format
 * required by the transport. This is the abstract implementation.
 * 
 */
abstract public class AbstractEncoder implements Encoder {

	/**
	 * Prepare to encode the bytes, or send the initial portion.
	 *
	 *	@param	outputStream the stream to write to
	 */
	public void begin(OutputStream outputStream) throws TLException {}

	/**
	 * Done encoding the bytes, or send the final portion.
	 *
	 *	@param	outputStream the stream to write to
	 */
	public void end(OutputStream outputStream) throws TLException {}
}
// end of AbstractEncoder.java
