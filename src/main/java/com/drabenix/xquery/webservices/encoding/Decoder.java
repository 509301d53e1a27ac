package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.xquery.webservices.ResultSequence;

import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of the Decoder is responsible for parsing the SOAP 
 * response document to data in internal xQuery format. 
 * 
 */
public interface Decoder {
	/**
	 * Prepare to decode the stream of bytes.
	 */
	void begin(InputStream inputStream) throws TLException;

	/**
	 * Decode the bytes and stream the result.
	 *
	 *	@param	inputStream			the stream to read from.
	 *	@param	resultSequence		a result sequence to put the results.
	 */
	void decode(InputStream inputStream, ResultSequence resultSequence)
		throws TLException;

	/**
	 * Done decoding the stream of bytes.
	 *
	 *	@param	inputStream the input stream being parsed from
	 */
	void end(InputStream inputStream) throws TLException;

	/**
	 * 	Renders the bytes from an HTTP error response
	 *  into a TLException.
	 *
	 *	@param	inputStream The stream to read from.
	 */
	TLException error(InputStream inputStream) throws IOException;
}
// end of Decoder.java
