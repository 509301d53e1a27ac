package com.drabenix.xquery.webservices.encoding;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.InputSequence;

import java.io.OutputStream;

/**
 * An implementation of the Encoder is responsible for writing to an output stream the xQuery data
 * from the Input Sequence one byte at a time in the format
 * required by the transport.
 * 
 */
public interface Encoder {

	/**
	 * Prepare to encode the bytes, or send the initial portion.
	 *
	 *	@param	outputStream the stream to write to
	 */
	void begin(OutputStream outputStream) throws TLException;

	/**
	 * Encode a name and data.
	 *
	 *	@param	name			The name of the data item to encode.
	 *	@param	inputSequence	The data items to encode and stream.
	 *	@param	outputStream	The stream to write to.
	 */
	void encode(QName name, InputSequence inputSequence,
				OutputStream outputStream) throws TLException;

	/**
	 * Encode a name and data.
	 *
	 *	@param	name			The name of the data item to encode.
	 *	@param	value			The typed value of the data item to encode.
	 *	@param	outputStream	The stream to write to.
	 */
	void encode(QName name, TypedValue value,
				OutputStream outputStream) throws TLException;

	/**
	 * Done encoding the bytes, or send the final portion.
	 *
	 *	@param	outputStream the stream to write to
	 */
	void end(OutputStream outputStream) throws TLException;
}
// end of Encoder.java
