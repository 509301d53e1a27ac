package com.drabenix.xquery.streaming.file;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * This class is a simple extension of
 * {@link com.drabenix.xml.io.OutputSequenceSerializer OutputSequenceSerializer}
 * for use with file output.
 * In addition to the features common to all output sequence serializers, the
 * FileOutputSequence checks whether the specified character encoding
 * is supported. If the character encoding is not supported, it logs
 * an error through the associated query runtime, and sets the
 * character encoding to UTF-8.
 */
public class FileOutputSequence extends OutputSequenceSerializer
{
	    /*
	     * private fields
	     */

	/**
	 * The associated QueryRuntime.
	 * 
	 */
	private final QueryRuntime m_queryRuntime;

	/**
	 * The character encoding to use.
	 * 
	 */
	private String m_encoding;



	    /*
	     * construction
	     */

	/**
	 * Constructs a FileOutputSequence writing to the
	 * specified output stream using UTF-8 encoding.
	 * 
	 * @param queryRuntime the associated <code>QueryRuntime</code>.
	 * @param outputStream the output stream to write to
	 * @throws UnsupportedEncodingException if the character encoding is not supported
	 */
	public FileOutputSequence(QueryRuntime queryRuntime, FileOutputStream outputStream)
	throws UnsupportedEncodingException
	{
		this(queryRuntime,outputStream,"UTF-8");
	}

	/**
	 * Constructs a FileOutputSequence writing to the specified
	 * output stream using the specified character encoding.
	 * 
	 * @param queryRuntime the associated <code>QueryRuntime</code>.
	 * @param outputStream the output stream to write to
	 * @param encoding the characters set to use
	 * @throws UnsupportedEncodingException if the character encoding is not supported
	 * 
	 */
	public FileOutputSequence(QueryRuntime queryRuntime, FileOutputStream outputStream,String encoding)
	throws UnsupportedEncodingException
	{
		super(outputStream,encoding);
		assert queryRuntime != null : "FileOutputSequence(): queryRuntime is null.";
		m_queryRuntime = queryRuntime;
		m_encoding = encoding;
	}



	    /*
	     * public methods
	     */

	/**
	 * Extends {@link com.drabenix.xml.io.OutputSequenceSerializer#storeXMLDeclaration OutputSequenceSerializer.storeXMLDeclaration}() by checking if the character encoding is supported before writing to the output stream; if not fixing the character set to UTF-8 and logging an error in order correct for this problem.
	 */
	public void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone, CharArrayReference textDecl)
	throws TLException
	{

		// if an encoding is specified that is different from the one currently used,
		// attempt to create a new stream writer.
		// If the encoding is not supported, log the error and set the
		// encoding to a known setting (UTF-8).
		// The QueryRuntime determines whether the error is fatal.
		if(encoding != null && !m_encoding.equals(encoding.toString())) {
			// m_encoding is updated before the writer is built so the error log below names the
			// rejected encoding.
			m_encoding = encoding.toString();
			try {
				// Replacing the writer only affects output written after the declaration; the
				// declaration itself goes through the new writer.
				m_writer = new OutputStreamWriter(m_outputStream,m_encoding);
			} catch (UnsupportedEncodingException unsupportedEncoding) {
				// bad encoding. log error and fix to UTF-8.
				m_queryRuntime.log(2,
						QueryIOException.unsupportedEncoding(unsupportedEncoding,m_encoding));
				// UTF-8 is supported on every Java platform, so this second writer creation does
				// not fail.
				m_encoding = "UTF-8";
				// UTF-8 is always supported, so the exception below is ignored
				try {
					m_writer = new OutputStreamWriter(m_outputStream,m_encoding);
				} catch (UnsupportedEncodingException notThrownReally) {
				}
			}
		}
		// The declaration is written with the encoding as requested, even when the writer has
		// fallen back to UTF-8.
		super.storeXMLDeclaration(version,encoding,standalone,textDecl);
		
	}






	/* (non-Javadoc)
	 * @see
	 * com.drabenix.xml.io.OutputSequenceSerializer#setComplete()
	 */
	public void setComplete() throws TLException {
		// The serializer finishes first so buffered content is flushed before the file stream is
		// closed.
		super.setComplete();
		try {
	           // A close failure is ignored, so setComplete() does not fail once output has been
	           // written.
	           m_outputStream.close();
	           m_outputStream = null;
		}
		catch( IOException ioException ) {
			// ignore
		}
	}



}
