package com.drabenix.xquery.dynamic.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.io.QueryIOException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Collects binary chunks in memory and, on the final chunk, decodes them all with the given
 * charset into the result string.
 */
public class CharEncoderSequence extends AbstractOutputSequence
{
	/**
	 * Constructs a CharEncoderSequence.
	 *
	 * @param result	XSString result.
	 * @param encoding	encoding.
	 */
	public CharEncoderSequence(XSString result, String encoding)
	{
		// assert
		assert result != null : "CharEncoderSequence(): result is null.";
		assert encoding != null : "CharEncoderSequence(): encoding is null.";

		// initialize members.
		//
		m_string = result;
		m_output = new ByteArrayOutputStream();
		m_encoding = encoding;
	}

	public final QNameTable getNameTable()
	{
		// No name table is offered, since this sequence takes only binary data.
		return null;
	}

	/**
	 * Stores the data to the receiving output sequence.
	 *
	 * @param contentType this can be an media type or
	 * 	  possibly a namespace URI.
	 * @param data byte array, must not be null.
	 * @param offset offset into data to read from.
	 * @param length the number of bytes to read.
	 * @param depth the relative depth for an output sequence.
	 * @param isComplete the last call (no more calls to storeBinary() on same value, ex QName, decoded
	 *			     or handed to a ParserSequence or PIParserSequence.
	 */
	public void storeBinary(	CharArrayReference contentType,
		       			byte[] data, int offset, int length, int depth,
		       			boolean isComplete)
		throws TLException
	{
		// append to the output buffer
		//
		m_output.write(data, offset, length);

		// only do something if the last call from decoder.
		//
		if (isComplete)
		{
			// Decoding waits for isComplete, so a multi-byte character split across chunks is
			// decoded whole. A stream that never sends isComplete leaves the string unchanged.
			try
			{
				// create an input stream reader from the encoding and buffer.
				//
				ByteArrayInputStream input = new ByteArrayInputStream(m_output.toByteArray());
				// An unknown encoding name fails here, only when the final chunk arrives, not in
				// the constructor.
				InputStreamReader reader = new InputStreamReader(input, m_encoding);

				// read into a char buffer.
				//
				char[] readBuffer = new char[512];
				UnsyncStringBuffer decodedOutput = new UnsyncStringBuffer();

				// set decoded output.
				//
				for (int readLength = reader.read(readBuffer); readLength >= 0; readLength = reader.read(readBuffer))
				{
					// append to buffer.
					//
					decodedOutput.append(readBuffer, 0, readLength);
				}

				// attach.
				//
				m_string.attach(decodedOutput);
			}
			catch (UnsupportedEncodingException failure)
			{
				throw QueryIOException.unsupportedEncoding(failure, m_encoding);
			}
			catch (IOException failure)
			{
				throw QueryIOException.binaryIOException(failure);
			}
		}
	}

	/**
	 * Returns the XSString.
	 */
	public final XSString getString()
	{
		return m_string;
	}

	/**
	 * Clears both the result and the byte buffer, so the sequence can receive a new value. Without
	 * it, bytes from the last value would be decoded again.
	 */
	public final void reset()
	{
		// reset fields.
		//
		m_string.makeEmpty();
		m_output.reset();
	}

	/**
	 * Used by Java reflection to get dynamic class
	 **/
        static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException failure)
		{
			// only happens if installed into a bad env.
			throw new NoClassDefFoundError(failure.getMessage());
		}
	}


// -----------------------------------------------------------------------------
	// Protected data members
	// -----------------------------------------------------------------------------

	protected final XSString		m_string;	// receives the string data.
	protected final ByteArrayOutputStream	m_output;	// output buffer to recieve data.
	protected final String			m_encoding;	// the encoding.

	////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////										  //////////
	//////////              		       Dynamic Class Info			  //////////
	//////////										  //////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
	static Class charEncoderSequenceClass;

}
