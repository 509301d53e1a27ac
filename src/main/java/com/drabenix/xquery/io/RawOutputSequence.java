/*
 * Serializes XML events received through the OutputSequence callbacks into markup text, encodes it
 * through an OutputStreamWriter in the chosen charset, and forwards the resulting bytes to a
 * downstream OutputSequence as binary chunks at one fixed depth. Characters go from the store
 * methods through m_writer into m_rawBuffer, a BinaryBuffer that collects up to 4096 bytes before
 * calling storeBinary downstream. Start tags are left open so that namespaces and attributes can
 * still be appended, and the next event's call to closeElements finishes the tag and writes end
 * tags from m_stack. Raw bytes can be mixed in through write, storeBinary or route, and each of
 * these flushes the writer first so the bytes keep call order. setComplete closes the open
 * elements and then the writer, which sends the final chunk.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Stack;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.util.xml.XML;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * OutputSequence that serializes the stored XML events as raw markup, encodes the
 * characters in m_encoding and forwards the resulting bytes as binary data to
 * m_outputSequence.
 */
public class  RawOutputSequence extends OutputStream implements OutputSequence
{  
	private OutputSequence 		     m_outputSequence;         // where all the XML output will be written
	private Stack                    m_stack;                  // Used to hold all of the names necessary to close tags at the end
	private String 				           m_encoding;               // The character encoding used by m_writer
	private Writer                   m_writer;                 // output to m_outputSequence for characters, encoded in m_encoding
	private RawBuffer                m_rawBuffer;              // Buffers the raw binary bytes - not decoded
	private int 				           	 m_depth;                  // the depth at which data stored on this set of data streams
	private boolean				           m_inPartialNode;          // true while a cdata, comment, PI or text node is incomplete
	private TLException              m_TLException;            // used for getting TLExceptions from the overriden write methods
	/**
	 * Null means no start tag is pending; TRUE or FALSE means "<name" has been written and
	 * closeElements still has to finish it.
	 */
	private Boolean                  m_closeLastElement;       // true = close using ">" false = close using "/>"
	/**
	 * Only storeElement sets this, for non-nil elements, and closeElements lowers it by one for
	 * each end tag it writes.
	 */
	private int 		                 m_currentDepth;           // depth of LAST element written
	private CharArrayReference       m_contentType;            // used for storeBinary
	private boolean 				         m_usedWriter;             // true once anything has been written through m_writer or m_rawBuffer
	                                                           
	private static final int         DEFAULT_BUFFER_SIZE = 4096;
	
	//////////////////////////////////////////////////////////////////////////////////////
	public RawOutputSequence()
	{
	}

	/**
	 * Constructor.
	 * @param outputSequence The OutputSequence where the data will be sent.
	 * @param depth The depth at which the data is stored.
	 * @param encoding The character encoding.
	 */
	public RawOutputSequence
	(
		OutputSequence outputSequence,
		int			           depth,
		String             encoding
	) throws TLException
	{
		assert outputSequence   != null : "RawOutputSequence(): outputSequence is null.";
		assert encoding         != null : "RawOutputSequence(): encoding is null.";
		           
		m_outputSequence = outputSequence;
		m_depth          = depth;
		m_encoding       = encoding;
		m_rawBuffer      = new BinaryBuffer();
		m_stack          = new Stack();
		try
		{
			// The writer encodes characters into m_rawBuffer, so markup text and raw bytes share
			// one byte buffer and reach the downstream sequence in the order they were written.
			m_writer = new OutputStreamWriter(m_rawBuffer, encoding);
			m_usedWriter = false;
		}
		catch(UnsupportedEncodingException uee)
		{
			// An encoding name the JVM does not support is reported as a QueryIOException instead
			// of an IOException.
			throw QueryIOException.unsupportedEncoding(uee, m_encoding);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Implementation of OutputSequence.notify(). Ignores the notification.
	 */
	public void notify(Priority p, TLException e) throws TLException {/* Do nothing.*/}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//own method
	public RawOutputSequence setup
	(
		QueryRuntime queryRuntime,
		OutputSequence outputSequence,
		int             depth,
		String contentType
	) throws TLException
	{
		// assume UTF-8 if this option is not set.
		CharArrayReference enc = queryRuntime.getOption(XQueryOptions.CHARSET_ENCODING);
		// Reinitializes this instance for a new target and returns it, so creation and setup can
		// be chained; a new buffer and writer are built on each call.
		m_outputSequence = outputSequence;
		m_depth          = depth;
		// With no CHARSET_ENCODING option, "UTF-8" is used, so the writer always has a charset
		// name.
		m_encoding       = enc != null ? enc.toString() : "UTF-8";
		m_stack          = new Stack();
		// A null content type clears the field; an existing reference that equals the new string
		// is kept, and otherwise the string is wrapped in a new CharString.
		m_contentType    = contentType == null ? null :
		                   m_contentType != null && m_contentType.equals(contentType) ? m_contentType :
		                   new CharString(contentType);
		try
		{
			m_rawBuffer = new BinaryBuffer();
			m_writer = new OutputStreamWriter(m_rawBuffer,m_encoding);
			m_usedWriter = false;
		}
		catch(UnsupportedEncodingException uee)
		{
			throw QueryIOException.unsupportedEncoding(uee, m_encoding);
		}
		return this;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////

	public void write(int     theByte     ) throws IOException { m_writer.flush(); m_rawBuffer.write(theByte);}
	public void write(byte[]  b, int start, int length) throws IOException { m_writer.flush(); m_rawBuffer.write(b, start, length); }
	public void flush()                             throws IOException { m_writer.flush(); }


	// GENERAL
	public final QNameTable getNameTable()
	{
		// The name table comes from the downstream sequence; this class has none of its own.
		assert m_outputSequence != null : "RawOutputSequence::getNameTable(): m_outputSequence is null.";
		return m_outputSequence.getNameTable();
	}

	/**
	 * Document start produces no output.
	 */
	public void storeDocument(CharArrayReference documentURI) throws TLException
	{
	}

	// OPEN ELEMENT
	public void storeNamespace(CharArrayReference prefix, CharArrayReference namespaceURI, int depth, AttributeMarkup attributeMarkup, boolean complete) throws TLException
	{
		// Namespaces are written while a start tag is still open, so the text lands inside that
		// tag before closeElements adds ">".
		assert complete : "RawOutputSequence::storeNamespace(): incomplete namespace not handled.";
		
		try
		{
			// With markup from a parsed source, the original whitespace and quote character are
			// reproduced; without it, a single space and double quotes are used.
			if(attributeMarkup != null)
			{
				CharArrayReference ws1 = attributeMarkup.getWhiteSpaceBeforeName();
				CharArrayReference ws2 = attributeMarkup.getWhiteSpaceBeforeEquals();
				CharArrayReference ws3 = attributeMarkup.getWhiteSpaceAfterEquals();
				
				writeOut( ws1.getArray(), ws1.getOffset(), ws1.getLength() ); 
				writeOut( XML.XMLNS.getArray(), XML.XMLNS.getOffset(), XML.XMLNS.getLength() );
				if( prefix != null )
				{
					writeOut(':');
					writeOut( prefix.getArray(), prefix.getOffset(), prefix.getLength() );
				}
				
				writeOut( ws2.getArray(), ws2.getOffset(), ws2.getLength() );
				writeOut('=');
				writeOut( ws3.getArray(), ws3.getOffset(), ws3.getLength() );
				// getQuoteType returns a char, so this call uses the single-char writeOut.
				writeOut( attributeMarkup.getQuoteType() );
				// The URI is escaped for the quote character that surrounds it, as an attribute value.
				if(attributeMarkup.getQuoteType() == '"')
					XMLEncoder.encodeDoubleQuote( m_writer, namespaceURI );
				else
					XMLEncoder.encodeSingleQuote( m_writer, namespaceURI );
				writeOut( attributeMarkup.getQuoteType() );
			}
			else
			{
				writeOut(' ');
				writeOut( XML.XMLNS.getArray(), XML.XMLNS.getOffset(), XML.XMLNS.getLength() );
				if( prefix != null )
				{
					writeOut(':');
					writeOut( prefix.getArray() ,prefix.getOffset(), prefix.getLength() );
				}
				writeOut('=');
				writeOut('"');
				XMLEncoder.encodeDoubleQuote( m_writer, namespaceURI );
				writeOut('"');
			}
		}
		catch(IOException ioe)
		{
			// A TLException stored by the buffer while forwarding data is rethrown as it was; any
			// other I/O failure is wrapped as a QueryIOException. Every catch block in this class
			// follows the same rule.
			if (m_TLException != null)
				throw m_TLException;
			else
				throw QueryIOException.binaryIOException(ioe);
		}
	}

	/**
	 * Writes prefix:localName="value" into the open start tag, with the value escaped for
	 * whichever quote surrounds it; the namespace URI in qName is not written.
	 */
	public void storeAttribute(CharArrayReference prefix, QName qName, CharArrayReference value, int depth, TypeAnnotation typeAnnotation, AttributeMarkup attributeMarkup, boolean complete) throws TLException
	{
		assert complete : "RawOutputSequence::storeNamespace(): incomplete namespace not handled.";
		
		try
		{
			if(attributeMarkup != null)
			{
				CharArrayReference ws1 = attributeMarkup.getWhiteSpaceBeforeName();
				CharArrayReference ws2 = attributeMarkup.getWhiteSpaceBeforeEquals();
				CharArrayReference ws3 = attributeMarkup.getWhiteSpaceAfterEquals();
				char quoteType = attributeMarkup.getQuoteType();
				
				// Unlike storeNamespace, the prefix goes before the name here, because the name is
				// the local part and the prefix is optional.
				writeOut( ws1.getArray(), ws1.getOffset(), ws1.getLength() );     
				if( prefix != null )
				{
					writeOut( prefix.getArray(), prefix.getOffset(), prefix.getLength() );
					writeOut(':');
				}
				
				CharArrayReference localName = qName.getLocalName();
				writeOut( localName.getArray(), localName.getOffset(), localName.getLength() );
				writeOut( ws2.getArray(), ws2.getOffset(), ws2.getLength() );
				writeOut('=');
				writeOut( ws3.getArray(), ws3.getOffset(), ws3.getLength() );
				writeOut( quoteType );
				if(quoteType == '"')
					XMLEncoder.encodeDoubleQuote( m_writer, value );
				else 
					XMLEncoder.encodeSingleQuote( m_writer, value );
				writeOut( quoteType );
			}
			else
			{
				writeOut(' ');
				if( prefix != null )
				{
					writeOut( prefix.getArray(), prefix.getOffset(), prefix.getLength() );
					writeOut(':');
				}
				CharArrayReference localName = qName.getLocalName();
				writeOut( localName.getArray(), localName.getOffset(), localName.getLength() );
				writeOut('=');
				writeOut('"');
				XMLEncoder.encodeDoubleQuote( m_writer, value );
				writeOut('"');
			}
		}
		catch(IOException ioe)
		{
			if (m_TLException != null)
				throw m_TLException;
			else
				throw QueryIOException.binaryIOException(ioe);
		}
	}

	
	/**
	 * Finishes any pending start tag and closes elements at or below depth, then sends the bytes
	 * already buffered so they go out before the new block.
	 */
	public void storeBinary(CharArrayReference contentType, byte[] data, int start, int length, int depth, boolean complete) throws TLException
	{
		try
		{
			closeElements(depth);
			m_rawBuffer.flushBuffer(false); //just to be safe, flush the binaryBuffer buffer
			// The new bytes go through BinaryBuffer.write, which either buffers them or forwards
			// them directly when there are 4096 or more; either way they go out under
			// m_contentType.
			m_rawBuffer.write(data, start, length); //and notwithstanding the fact that it may not be flushed to the next RDS layer
			                                        //this should be just fine
			m_usedWriter = true;
		}
		catch(IOException ioe)
		{
			if (m_TLException != null)
				throw m_TLException;
			else
				throw QueryIOException.binaryIOException(ioe);
		}
	}

	/**
	 * CDATA may arrive in chunks: the opener is written only when no partial node is open and the
	 * closer only on the complete chunk, so several calls build one section.
	 */
	public void storeCData(CharArrayReference data, int depth, boolean complete) throws TLException
	{
		try
		{
			closeElements(depth);
			if(m_inPartialNode == false)
				writeOut( XML.CDATA_OPENER.getArray(), XML.CDATA_OPENER.getOffset(), XML.CDATA_OPENER.getLength() );
			
			m_usedWriter = true;
			// encodeCDATASection receives the data itself, so escaping of content that cannot
			// appear inside a CDATA section is handled there.
			XMLEncoder.encodeCDATASection(m_writer,data);
			
            if(complete == true)
            	writeOut( XML.CDATA_CLOSER.getArray(), XML.CDATA_CLOSER.getOffset(), XML.CDATA_CLOSER.getLength() );

			// Stays true until a complete chunk arrives; close on the buffer reads it to decide
			// whether the final chunk is marked complete.
			m_inPartialNode = !complete;
		}
		catch(IOException ioe)
		{
			if (m_TLException != null)
				throw m_TLException;
			else
				throw QueryIOException.binaryIOException(ioe);
		}
	}

	/**
	 * Uses the same chunking as storeCData: one opener on the first chunk and one closer on the
	 * complete chunk.
	 */
	public void storeComment(CharArrayReference data, int depth, boolean complete) throws TLException
	{
		try
		{
			closeElements(depth);
			if(m_inPartialNode == false) writeOut( XML.COMMENT_OPENER.getArray(), XML.COMMENT_OPENER.getOffset(), XML.COMMENT_OPENER.getLength() );
			
			m_usedWriter = true;

			XMLEncoder.encodeComment(m_writer,data);
			
			if(complete == true) 
				writeOut( XML.COMMENT_CLOSER.getArray(), XML.COMMENT_CLOSER.getOffset(), XML.COMMENT_CLOSER.getLength() );

			m_inPartialNode = !complete;
		}
		catch(IOException ioe)
		{
			if (m_TLException != null)
				throw m_TLException;
			else
				throw QueryIOException.binaryIOException(ioe);
		}
	}

	/**
	 * Closes siblings and their descendants before the new tag opens. Trace: after <a> at depth 1
	 * and <b> at depth 2, a new element at depth 2 gives ">" then "</b>", m_currentDepth drops to
	 * 1, and "<c" follows.
	 */
	public void storeElement(CharArrayReference prefix, QName qName, int depth, ElementAnnotation elementAnnotation, boolean isNil) throws TLException
	{
		try
		{
			closeElements(depth);
			writeOut('<');
			if(prefix != null)
			{
				writeOut( prefix.getArray(), prefix.getOffset(), prefix.getLength() );
				writeOut(':');
			}
			CharArrayReference name = qName.getLocalName();
			writeOut( name.getArray(), name.getOffset(), name.getLength() );

			// A nil element is not pushed and is later closed with "/>", so it never gets an end
			// tag and m_currentDepth stays at its parent's depth.
			if(isNil == false)
			{
				m_closeLastElement = Boolean.TRUE;
				// Name is pushed before prefix, so closeElements pops the prefix first.
				m_stack.push(name);
				m_stack.push(prefix);
				m_currentDepth = depth;
			} else  m_closeLastElement = Boolean.FALSE;
		}
		catch(IOException ioe)
		{
			if (m_TLException != null)
				throw m_TLException;
			else
				throw QueryIOException.binaryIOException(ioe);
		}
	}

	/**
	 * The target and the whitespace after it are written only with the first chunk; later chunks
	 * add data only.
	 */
	public void storePI(CharArrayReference target, CharArrayReference data, int depth, CharArrayReference ws, boolean complete) throws TLException
	{
		try
		{
			closeElements(depth);
			if(m_inPartialNode == false) 
			{
				writeOut( XML.PI_OPENER.getArray(), XML.PI_OPENER.getOffset(), XML.PI_OPENER.getLength() );
				writeOut( target.getArray(), target.getOffset(), target.getLength() );
				if(ws != null)
					writeOut( ws.getArray(), ws.getOffset(), ws.getLength() );
			}
			
			m_usedWriter = true;
			XMLEncoder.encodeProcessingInstruction(m_writer,data);
			
			if(complete == true)
				writeOut( XML.PI_CLOSER.getArray(), XML.PI_CLOSER.getOffset(), XML.PI_CLOSER.getLength() );

			m_inPartialNode = !complete;
		}
		catch(IOException ioe)
		{
			if (m_TLException != null)
				throw m_TLException;
			else
				throw QueryIOException.binaryIOException(ioe);
		}
	}

	/**
	 * Text has no opener or closer; closeElements finishes the parent's start tag, so the text
	 * becomes its content.
	 */
	public void storeText(CharArrayReference data, int depth, boolean complete) throws TLException
	{
		try
		{
			closeElements(depth);
			m_usedWriter = true;
			XMLEncoder.encodeXMLValue(m_writer, data);
			// Text is escaped as character content; the flag records whether more chunks follow.
			m_inPartialNode = !complete;
		}
		catch(IOException ioe)
		{
			if (m_TLException != null)
				throw m_TLException;
			else
				throw QueryIOException.binaryIOException(ioe);
		}
	}

	/**
	 * Written verbatim without calling closeElements, so a pending start tag is not finished
	 * first.
	 */
	public void storeWhiteSpace(CharArrayReference data, int depth, boolean complete) throws TLException
	{
		try
		{
			writeOut(data.getArray(), data.getOffset(), data.getLength());
		}
		catch(IOException ioe)
		{
			if (m_TLException != null)
				throw m_TLException;
			else
				throw QueryIOException.binaryIOException(ioe);
		}
	}

	/**
	 * Only the original declaration text is written; the parsed version, encoding and standalone
	 * values are not used.
	 */
	public void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone, CharArrayReference original) throws TLException
	{
		try
		{
			writeOut(original.getArray(), original.getOffset(), original.getLength() );
		}
		catch(IOException ioe)
		{
			if (m_TLException !=  null)
				throw m_TLException;
			else
				throw QueryIOException.binaryIOException(ioe);
		}
	}

	/**
	 * A document type declaration produces no output.
	 */
	public void storeDocTypeDeclaration(CharArrayReference name, CharArrayReference externalId, 
	                                    CharArrayReference declarations, DocTypeMarkup documentTypeMarkup, boolean complete) throws TLException
	{
	}

    /**
     * closeElements(0) finishes the pending tag and closes the open elements before the typed
     * value's characters are written unescaped.
     */
    public void storeTypedValue(TypedValue typed) throws TLException
    {
    	try
		{
			closeElements(0);
			writeOut(typed.getArray(), typed.getOffset(), typed.getLength());
		}
		catch(IOException ioe)
		{
			if (m_TLException != null)
				throw m_TLException;
			else
				throw QueryIOException.binaryIOException(ioe);
		}
    }

	/**
	 * Must be the last call: it writes every remaining end tag, then closing the writer flushes it
	 * and closes the buffer, which sends the final chunk.
	 */
	public void setComplete() throws TLException
	{
		try
		{
			closeElements(0);
			// When nothing was written m_writer is not closed, so the buffer's close and its final
			// flush never run.
			if(m_usedWriter) m_writer.close();
		}
		catch(IOException ioe)
		{
			if (m_TLException != null)
				throw m_TLException;
			else
				throw QueryIOException.binaryIOException(ioe);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// Only on RawOutputSequence
	
	public void route(InputStream in) throws TLException
	{
	  // Routes a stream's bytes straight downstream, for example as the content of the element
	  // opened last.
	  try
	  {
	    // Only the pending start tag is finished; no open element is closed.
	    closeElements(m_currentDepth + 1);
	    // Pushes the ">" just written, and any other pending characters, into the buffer before
	    // the routed bytes follow.
	    m_writer.flush();
	  }
	  catch(IOException ioe)
	  {
	    if (m_TLException != null)
	      throw m_TLException;
	    else
	      throw QueryIOException.binaryIOException(ioe);
	  }
	  m_rawBuffer.route( in );
	  // Ensures setComplete closes the writer and so flushes the buffer.
	  m_usedWriter = true;
	}
	
	public final int getDepth() { return m_depth; }
	
	/**
	 * Every markup character goes through these two helpers, which also record that output
	 * happened.
	 */
	private void writeOut(char[] chars, int start, int length) throws IOException { m_writer.write(chars, start, length); m_usedWriter = true;}
	private void writeOut(char c)                              throws IOException { m_writer.write(c)                  ; m_usedWriter = true;}
	
	/**
	 * Writes ">" or "/>" for a pending start tag, then pops end tags while depth is at most
	 * m_currentDepth. Called with 0 it closes the whole stack; called with a depth deeper than the
	 * last element it only finishes the pending tag.
	 */
	protected void closeElements(int depth) throws IOException
	{
		m_writer.flush();
		//always close the element that was just previously opened since now its children or close tag has arrived
		if(m_closeLastElement != null)
		{
			if(m_closeLastElement.booleanValue() == true)
	        {
	          writeOut('>');
	        }
	        else
	        {
	          writeOut('/');
	          writeOut('>');
	        }
	        m_closeLastElement = null;
		}
		
		// Each end tag lowers m_currentDepth by one, so a depth-3 event after elements at depths 1
		// to 4 closes depths 4 and 3 and leaves the depth-1 and depth-2 elements open.
		while (! m_stack.isEmpty() && depth <= m_currentDepth)
		{
			CharArrayReference prefix = (CharArrayReference) m_stack.pop ();
			CharArrayReference localName = (CharArrayReference) m_stack.pop ();
			
			writeOut('<');
			writeOut('/');
			if (prefix != null)
			{
				writeOut( prefix.getArray(), prefix.getOffset(), prefix.getLength());
				writeOut(':');
			}
			writeOut( localName.getArray(), localName.getOffset(), localName.getLength());
			writeOut('>');
			m_currentDepth--;
		}
	}
	///////////////
	/////////////////
	private abstract class RawBuffer extends OutputStream
	{
		public abstract void route(InputStream in) throws TLException;
		protected abstract void flushBuffer(boolean dataComplete) throws IOException;
	}
	/**
	 * CDataBuffer.
	 */
	protected class CDataBuffer extends RawBuffer
	{
		private ByteArrayOutputStream m_byteStreamOut = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		

		/////////////////////////////////////////////////////////////////////////////////////
		/**
		 * Constructor.
		 */
		public CDataBuffer()
		{
			super(); 
		}
		
		/////////////////////////////////////////////////////////////////////////////////////
		public void write(int oneByteOfAChar) throws IOException 
		{
			assert false : "RawOutputSequence::CDataBuffer::write - not implemented.";
			throw new IOException("RawOutputSequence::CDataBuffer::write not implemented.");
		}

		/////////////////////////////////////////////////////////////////////////////////////
		public void write(byte[] bytes, int start, int length) throws IOException 
		{
			assert false : "RawOutputSequence::CDataBuffer::write - not implemented.";
			throw new IOException("RawOutputSequence::CDataBuffer::write not implemented.");
		}
		
		/////////////////////////////////////////////////////////////////////////////////////
		public void flush() throws IOException 
		{
			flushBuffer(false);
		}

		/////////////////////////////////////////////////////////////////////////////////////
		public void close() throws IOException 
		{
			// The last chunk is marked complete only if no CDATA, comment, PI or text node was
			// left partial.
			flushBuffer(!m_inPartialNode);
		}

		/**
		 * Sends pending data, then reads the stream as characters in m_encoding and passes them
		 * downstream as CDATA chunks at m_depth.
		 */
		public void route(InputStream inputStream) throws TLException
		{
			assert (m_outputSequence != null) : "RawOutputSequence::write(): m_outputSequence is null.";
			assert (inputStream  != null)    : "CDataBuffer::route(): inputStream is null.";
			
			try
			{
				flushBuffer(false);
				
				processReader(new InputStreamReader(inputStream,m_encoding));
			}
			catch(IOException ioe)
			{
				if (m_TLException != null)
					throw QueryIOException.binaryIOException(m_TLException);
				else
					throw QueryIOException.binaryIOException(ioe);
			}
		}
		
		/////////////////////////////////////////////////////////////////////////////////////
		protected void flushBuffer(boolean dataComplete) throws IOException 
		{
			assert m_outputSequence != null : "RawOutputSequence::flushBuffer(): m_outputSequence is null.";
			

			//First, flush the characters pending in the writer
			m_writer.flush();

			//now write out non-cdata binary data
			m_byteStreamOut.flush();
			if (m_byteStreamOut.size() > 0)
			{
				//convert the binary data to cdata
				ByteArrayInputStream bain = new ByteArrayInputStream(m_byteStreamOut.toByteArray()); 
				m_byteStreamOut.reset();
				try
				{
                  processReader(new InputStreamReader(bain));
				}
				catch(TLException tle)
				{
					m_TLException = tle;
					throw new IOException();
				}
			}
			
			//lastly, write out any character data
			if (((CharArrayWriter)m_writer).size() > 0)
			{
				assert m_byteStreamOut.size() == 0 : "RawOutputSequence::flushBuffer - Bytes and characters are going out - which goes first?";
				CharArrayWriter caw = (CharArrayWriter)m_writer;
				try 
				{
					m_outputSequence.storeCData(new CharString(caw.toCharArray(), 0, caw.size()), m_depth, dataComplete);
				}
				catch(TLException tle)
				{
					m_TLException = tle;
					throw new IOException();
				}
			}
		}
        
        /**
         * Reads up to 4096 characters at a time and sends each read as an incomplete CDATA chunk
         * until read returns -1.
         */
        private final void processReader(Reader r) throws IOException, TLException
        {
        	char[] charBuffer = new char[DEFAULT_BUFFER_SIZE];
			int charsRead=0;
			while((charsRead = r.read(charBuffer, 0, charBuffer.length)) >= 0)
				m_outputSequence.storeCData(new CharString(charBuffer, 0, charsRead), m_depth, false);
        }
	}
	//////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Default buffering of binary data.
	 */
	protected class BinaryBuffer extends RawBuffer
	{
		private byte[] m_buffer = new byte[DEFAULT_BUFFER_SIZE];
		private int    m_count  = 0;
		
		/////////////////////////////////////////////////////////////////////////////////////
		/**
		 * Constructor.
		 */
		public BinaryBuffer()
		{
			super();
		}
		
		/////////////////////////////////////////////////////////////////////////////////////
		/**
		 * Buffers a byte of binary data, flushing the buffer first when it is full.
		 */
		public void write(int theByte) throws IOException
		{
			// The buffer is flushed only when it is completely full, so a single byte always finds
			// room after the check.
			if (m_count >= m_buffer.length)
				flushBuffer(false);
				
			m_buffer[m_count++] = (byte)theByte;
		}
		
		/////////////////////////////////////////////////////////////////////////////////////
		/**
		 * Buffers the bytes; blocks at least as large as the buffer are sent directly.
		 */
		public void write(byte[] bytes, int start, int length) throws IOException
		{
			assert m_outputSequence != null : "RawOutputSequence::write(): m_outputSequence is null.";
			
			// Blocks at least as large as the buffer skip the copy: pending bytes are sent first,
			// then the caller's array is passed on directly.
			if (length >= m_buffer.length)
			{
				flushBuffer(false);
				try
				{
					m_outputSequence.storeBinary(m_contentType, bytes, start, length, m_depth, false);
				}
				catch(TLException tle)
				{
					m_TLException = tle;
					throw new IOException();
				}
			}
			else
			{
				// Trace: with m_count 4000 and length 200, 200 is greater than the 96 free bytes,
				// so 4000 bytes go out and the 200 are copied to positions 0 to 199.
				if (length > (m_buffer.length - m_count))
					flushBuffer(false);
					
				System.arraycopy(bytes, start, m_buffer, m_count, length);
				m_count += length;
			}
		}
		
		/////////////////////////////////////////////////////////////////////////////////////
		public void flush() throws IOException 
		{
			flushBuffer(false);
		}

		/////////////////////////////////////////////////////////////////////////////////////
		public void close() throws IOException 
		{
			// Reached through m_writer.close() in setComplete.
			flushBuffer(!m_inPartialNode);
		}

		/////////////////////////////////////////////////////////////////////////////////////
		public void route(InputStream inputStream) throws TLException
		{
			assert inputStream  != null    : "BinaryBuffer::route(): inputStream is null.";
			
			int length = 0;
			
			try
			{
				// send the pending bytes before the buffer is reused for reading
				flushBuffer(false);
				// m_buffer serves as the read buffer here, which works because flushBuffer has
				// just emptied it; each read, up to 4096 bytes, is forwarded as an incomplete
				// chunk.
				while ((length = inputStream.read(m_buffer, 0, m_buffer.length)) >= 0)
					m_outputSequence.storeBinary(m_contentType, m_buffer, 0, length, m_depth, false);
			}
			catch(IOException ioe)
			{
				if (m_TLException != null)
					throw QueryIOException.binaryIOException(m_TLException);
				else
					throw QueryIOException.binaryIOException(ioe);
			}
		}
		
		/////////////////////////////////////////////////////////////////////////////////////
		protected void flushBuffer(boolean dataComplete) throws IOException
		{
			assert m_outputSequence != null : "BinaryBuffer::flushBuffer(): m_outputSequence is null.";
			
			// A complete flag with nothing buffered still sends an empty chunk, so the downstream
			// sequence learns that the data has ended.
			if (m_count > 0 || dataComplete)
			{
				try 
				{
					// The downstream sequence receives m_buffer itself, so it must use or copy the
					// bytes before this buffer is written to again.
					m_outputSequence.storeBinary(m_contentType, m_buffer, 0, m_count, RawOutputSequence.this.m_depth, dataComplete);
				}
				catch(TLException tle)
				{
					m_TLException = tle;
					throw new IOException();
				}
				finally
				{
					// The count is reset even when storeBinary throws, so bytes that failed to go
					// out are dropped instead of being sent again.
					m_count = 0;
				}
			}
		}
	}
}
