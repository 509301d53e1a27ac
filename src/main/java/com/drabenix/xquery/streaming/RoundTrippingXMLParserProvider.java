/*
 * Feeds one XML source into a query, either by parsing it with a round-tripping parser or by
 * passing its raw bytes along unparsed. next() closes any previous stream, opens the next one from
 * the descriptor and reports whether one was obtained. provide() then parses that stream into the
 * given output sequence, route() copies it raw, and release() closes whatever stream is still
 * open. For a document descriptor next() yields true once and then false; for a collection it
 * keeps opening streams until the descriptor returns null.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.RoundTrippingXMLParser;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.io.RawOutputSequence;

import java.io.InputStream;

final class RoundTrippingXMLParserProvider
    implements StreamProvider
{
    /**
     * Supplies streams, URIs, the well-formedness flag and the close policy. m_inputStream holds
     * the stream opened by the latest next() and is null before the first call and after
     * release().
     */
    private final StreamDescriptor m_streamDescriptor;
    private InputStream m_inputStream;

    public
    RoundTrippingXMLParserProvider(final StreamDescriptor streamDescriptor)
    {
	assert (streamDescriptor != null) :
	    "RoundTrippingXMLParserProvider(): streamDescriptor is null.";
		
	m_streamDescriptor = streamDescriptor;
    }

    public final boolean isAggregated()
    {
	final boolean result;
		
	result = false;
		
	return result;
    }

    public boolean next(final QueryRuntime queryRuntime)
	throws TLException
    {
	final boolean result;
		
	// A document has only one stream, so once it is open this second call closes it and ends the
	// sequence.
	if ((m_inputStream != null) && (m_streamDescriptor.isDocument())) {
	    m_streamDescriptor.close(m_inputStream);
	    m_inputStream = null;
			
	    result = false;
	} else {
	    if (m_inputStream != null) {
		m_streamDescriptor.close(m_inputStream);
		m_inputStream = null;
	    }
			
	    m_inputStream = m_streamDescriptor.getStream(queryRuntime);
			
	    result = (m_inputStream != null);
	}
		
	return result;
    }

    public final CharArrayReference getDocumentURI()
    {
	return m_streamDescriptor.getDocumentURI();
    }

    public void provide(final QueryRuntime queryRuntime,
			final OutputSequence outputSequence)
	throws TLException
    {
	final ParserContext parserContext;
	final RoundTrippingXMLParser xmlParser;
		
	// Sources not declared well-formed are parsed against a NonWellFormedContext wrapped around
	// the runtime instead of the runtime itself.
	parserContext = ((m_streamDescriptor.isWellFormed()) ?
			 ((ParserContext) queryRuntime) :
			 new NonWellFormedContext(queryRuntime));
		
	xmlParser = new RoundTrippingXMLParser(outputSequence,
					       parserContext);
    
	xmlParser.suppressSetComplete(true);
	
	try {
	    xmlParser.setStream(m_inputStream);
	    xmlParser.setDocumentURI(m_streamDescriptor.getDocumentURI());
			
	    // Parse errors are rethrown only for descriptors that declare well-formed content;
	    // otherwise the parse simply ends at the error.
	    try {
		xmlParser.parse();
	    } catch (WellFormedException wfe) {
		if (m_streamDescriptor.isWellFormed()) {
		    throw wfe;
		}
	    }
	} catch (WellFormedException wfe) {
	    if (m_streamDescriptor.isWellFormed()) {
		throw wfe;
	    }
	} catch (TLException tle) {
	    throw tle;
	} catch (Exception e) {
	    // Other failures become a stream error unless the current thread is interrupted, in which
	    // case they are dropped and provide() returns normally.
	    if (!Thread.currentThread().isInterrupted()) {
		throw QueryIOException.streamError(e);
	    }
	}
		
		
    }

    public void release()
	throws TLException
    {
	if (m_inputStream != null) {
	    m_streamDescriptor.close(m_inputStream);
	    m_inputStream = null;
	}
    }

    public final boolean isDirect()
    {
	final boolean result;
		
	result = true;
		
	return result;
    }

    public final void route(final RawOutputSequence rawOutputSequence)
	throws TLException
    {
	assert (rawOutputSequence != null) :
	    "XMLParserProvider::route(): rawOutputSequence is null.";
	// Requires an earlier next() that returned true, since this hands on the raw stream opened
	// there.
	assert m_inputStream != null : "XMLParserProvider::route(): m_inputStream is null.";
		
	rawOutputSequence.route(m_inputStream);
    }
}
