package com.drabenix.xquery.streaming.parser;

import com.drabenix.error.TLException;
import com.drabenix.parser.semtex.NullOutputSequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.Parser;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.ContentHandler;

/**
 * <code>AbstractSAXParser</code> is the superclass of streaming parsers that use the SAX parser framework.
 */
public abstract class AbstractSAXParser implements Parser {


/**
 * Construct an <code>AbstractSAXParser</code> object leaving the document uri blank.
 */
protected AbstractSAXParser() {
	// Passing null leaves the document URI unset, so startDocument stores the document with no
	// URI.
	this(null);
}


/**
 * Construct an <code>AbstractSAXParser</code> object using the given document uri.
 *
 * @param	documentURI	The document uri. Can be <code>null</code> in which case it is ignored.
 */
protected AbstractSAXParser(final CharArrayReference documentURI) {
	m_documentURI=documentURI;
	// The bridge starts out pointed at a null sink so it is never without a target. Each parse
	// call replaces that target before any events are sent.
	m_bridge=new OutputSequenceContentHandler(NullOutputSequence.getInstance());
}


/**
 * @see Parser#isReusable()
 */
public boolean isReusable() {
	// Subclasses that can run parse more than once override this. HTMLParser is one of them.
	return false;
}


/**
 * @see Parser#parse(QueryRuntime, OutputSequence, InputStream)
 */
public final void parse(final QueryRuntime queryRuntime, final OutputSequence outputSequence, final InputStream input) throws IOException, TLException {
	// The target and URI are set again on every call because the one bridge is shared by all
	// parses on this instance. Two parses running at once would overwrite each other's target.
	m_bridge.setOutputSequence(outputSequence);
	m_bridge.setDocumentURI(m_documentURI);
	parse(queryRuntime, m_bridge, input);
}


/**
 * Invokes parse of the configured SAX parser.
 *
 * @param		queryRuntime	The query runtime context.
 * @param		contentHandler	The SAX content handler.
 * @param		input			The input stream.
 *
 * @exception	IOException	Thrown by parser.
 * @exception	TLException	Thrown by parser.
 */
protected abstract void parse(final QueryRuntime queryRuntime, final ContentHandler contentHandler, final InputStream input) throws IOException, TLException;


//#############################################################################
/** The document URI. */
private CharArrayReference m_documentURI;

/** The output sequence bridge. */
private final OutputSequenceContentHandler m_bridge;
//#############################################################################


} // AbstractSAXParser
