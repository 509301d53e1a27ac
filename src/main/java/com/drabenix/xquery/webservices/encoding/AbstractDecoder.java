package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xquery.QueryRuntime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * An implementation of the Decoder is responsible for parsing the SOAP 
 * response document to data in internal xQuery format. 
 * 
 */
abstract public class AbstractDecoder implements Decoder {

	/**
	 * Prepare to decode the stream of bytes.
	 * This is the default implementation
	 * of the interface which does nothing.
	 *
	 *	@param	inputStream the input stream to parse from
	 */
	public void begin(InputStream inputStream) throws TLException {}

	/**
	 * Done decoding the stream of bytes.
	 * This is the default implementation
	 * of the interface which does nothing.
	 *
	 *	@param	inputStream the input stream being parsed from
	 */
	public void end(InputStream inputStream) throws TLException {}

	/**
	 * 	Renders the bytes from an HTTP error response
	 *  into a TLException.
	 *
	 *	@param	inputStream The stream to read from.
	 */
	public TLException error(InputStream inputStream)
		throws IOException {

		// The reader uses the platform default charset, so non-ASCII error bodies decode according
		// to the host.
		BufferedReader reader =
			new BufferedReader(new InputStreamReader(inputStream));
		String line = null;
		// Line terminators are dropped by readLine, so the lines of the response body are joined
		// with no separator.
		StringBuffer buf = new StringBuffer();

		// Read everything from the stream
		while ((line = reader.readLine()) != null)
			buf.append(line);

		// create exception
		return WSDLException.httpError(buf.toString());
	}
	
	/**
	 *	Add a TL Exception as a message
	 * 	to the query runtime for the current query.
	 *
	 *	@param		queryRuntime	The query runtime for the current query.
	 *	@param		severity		The severity level of the message.
	 *	@param		tlException		The exception to add.
	 */
	final protected void message(
		QueryRuntime queryRuntime, int severity, TLException tlException)
		throws TLException {

		// Both checks hold only when assertions are enabled; otherwise a null runtime fails at
		// addMessage.
		assert queryRuntime != null :
			"AbstractDecoder::message(): queryRuntime is null.";
		assert tlException != null :
			"AbstractDecoder::message(): tlException is null.";

		// Store the exception in the runtime; throw it if it was not accepted.
		if (!queryRuntime.addMessage(severity, tlException))
			throw tlException;
	}

	/**
	 *	Add a TL Exception to the query runtime as an error.
	 *
	 *	@param		queryRuntime	The query runtime for the current query.
	 *	@param		tlException		The exception to add.
	 */
	final protected void error(
		QueryRuntime queryRuntime, TLException tlException)
		throws TLException {

		// Severity 2 is the level this class uses for errors; other severities go through message
		// directly.
		message(queryRuntime, 2, tlException);
	}
}
// end of AbstractDecoder.java
