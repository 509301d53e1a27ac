package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.WellFormedException;
import com.drabenix.parser.XMLParser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.io.RawOutputSequence;

import java.io.InputStream;

/**
 * The <code>XMLParserProvider</code> uses an {@link com.drabenix.parser.XMLParser}
 * for actual parsing, when it is requested to fill an {@link OutputSequence}
 * with content from an underlying stream.
 * This provider can be "non-<b>well-formed</b>" (in which case it installs an
 * instance of {@link NonWellFormedContext} as {@link com.drabenix.parser.ParserContext})
 * or "<b>well-formed</b>" (in which case it just uses the installed query runtime
 * as {@link com.drabenix.parser.ParserContext}).
 */
final class XMLParserProvider implements StreamProvider
{
	    /*
	     * private fields
	     */

	/**
	 * The {@link StreamDescriptor stream descriptor} associated with this
	 * {@link StreamProvider a stream provider}.
	 * 
	 */
	private final StreamDescriptor m_streamDescriptor;

	/**
	 * The {@link InputStream input stream} associated with this {@link StreamProvider a stream
	 * provider}.
	 * 
	 */
	private InputStream m_inputStream;



	    /*
	     * construction
	     */

	/**
	 * Public constructor for creating an XMLParserProvider.
	 * 
	 * @param streamDescriptor
	 *            the descriptor associated with this provider
	 */
	public XMLParserProvider(StreamDescriptor streamDescriptor)
	{
		super();
		assert streamDescriptor != null : "XMLParserProvider(): streamDescriptor is null.";
		m_streamDescriptor = streamDescriptor;
	}



	    /*
	     * public methods
	     */

	/* (non-Javadoc)
	 * @see
	 * com.drabenix.xquery.streaming.StreamProvider#isAggregated()
	 */
	public final boolean isAggregated() {
		return false;
	}


	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.StreamProvider#next(QueryRuntime)
	 */
	public boolean next(QueryRuntime contextRuntime)
			throws TLException {
		// A document descriptor yields a single stream, so a second call closes it and ends
		// iteration instead of fetching again.
		if(m_inputStream != null && m_streamDescriptor.isDocument()) {
			m_streamDescriptor.close(m_inputStream);
			m_inputStream = null;
			return false;
		}
		// Closes the previous stream before requesting the next one, so at most one stream is open
		// per provider.
		if(m_inputStream != null) {
			m_streamDescriptor.close(m_inputStream);
			m_inputStream = null;
		}
		m_inputStream = m_streamDescriptor.getStream(contextRuntime );
		// A null stream from the descriptor means no further input; provide() and route() assert a
		// non-null stream.
		return m_inputStream != null;
	}


	/* (non-Javadoc)
	 * @see
	 * com.drabenix.xquery.streaming.StreamProvider#getDocumentURI()
	 */
	public final CharArrayReference getDocumentURI() {
		return m_streamDescriptor.getDocumentURI();
	}


	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.StreamProvider#provide(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.io.OutputSequence)
	 */
	public void provide(QueryRuntime contextRuntime, OutputSequence outputSequence)
			throws TLException {

		assert m_inputStream != null : "XMLParserProvider::provide(): m_inputStream is null.";

		 // Only non-well-formed descriptors wrap the runtime, so parse errors are handled by
		 // NonWellFormedContext instead of the runtime directly.
		 ParserContext parserContext = m_streamDescriptor.isWellFormed()
		    ? (ParserContext)contextRuntime
		    : (ParserContext) new NonWellFormedContext(contextRuntime);

		XMLParser xmlParser = new XMLParser(outputSequence,parserContext);
		// The provider does not mark the output sequence complete; the caller decides when the
		// whole stream sequence is done.
		xmlParser.suppressSetComplete(true);

		try {
			 xmlParser.setStream(m_inputStream);
			 xmlParser.setDocumentURI(m_streamDescriptor.getDocumentURI()); 

			try {
				// perform actual parse
				xmlParser.parse();
			} catch(WellFormedException wellFormedException) {
			    // the context runtime handled the exception. Continue execution
			    // if the stream descriptor supports non-well-formed documents.
			    if(m_streamDescriptor.isWellFormed()) {
				// Rethrown only in well-formed mode; otherwise the partial output stands and the
				// query continues.
				throw wellFormedException;
			    }
			}
		} catch(TLException exception) {
			// TLExceptions pass through unchanged so the generic catch below does not wrap them a
			// second time.
			throw exception;
		} catch (Exception exception) {
			// An I/O failure caused by interrupting the thread is swallowed rather than reported
			// as a stream error.
			if(!Thread.currentThread().isInterrupted()) {
				throw QueryIOException.streamError(exception);
			}
		}
	}

	/* (non-Javadoc)
	 * @see
	 * com.drabenix.xquery.streaming.StreamProvider#release()
	 */
	public void release() throws TLException {
		if(m_inputStream != null) {
			m_streamDescriptor.close(m_inputStream);
			m_inputStream = null;
		}
	}

	/* (non-Javadoc)
	 * @see
	 * com.drabenix.xquery.streaming.StreamProvider#isDirect()
	 */
	public final boolean isDirect() {
		// Direct, so callers may route the raw bytes through route() without parsing.
		return true;
	}


	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.StreamProvider#route(com.drabenix.xquery.io.RawOutputSequence)
	 */
	public final void route(RawOutputSequence rawOutputSequence)
			throws TLException {
		assert rawOutputSequence != null : "XMLParserProvider::route(): rawOutputSequence is null.";
		assert m_inputStream != null : "XMLParserProvider::route(): m_inputStream is null.";
		rawOutputSequence.route(m_inputStream);
	}

}
