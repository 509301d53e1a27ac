/*
 * Parses HTML with a TagSoup parser whose SAX events go to the content handler that
 * AbstractSAXParser.parse passes in, the bridge that writes them into the caller's output
 * sequence. One TagSoup parser is held per object and reused across calls.
 */
package com.drabenix.xquery.streaming.parser.html;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.parser.AbstractSAXParser;

import java.io.IOException;
import java.io.InputStream;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <code>HTMLParser</code> parses HTML files.
 *
 */
class HTMLParser extends AbstractSAXParser {


/**
 * Construct a <code>HTMLParser</code> object.
 *
 * @param	documentURI	The document uri.
 */
HTMLParser(final CharArrayReference documentURI) {
	super(documentURI);
}


/**
 * @see AbstractSAXParser#isReusable()
 */
public final boolean isReusable() {
	// Unlike the base class, reports true, so one instance with its TagSoup parser and bridge can
	// serve several parse calls in turn.
	return true;
}


/**
 * @see AbstractSAXParser#parse(QueryRuntime, ContentHandler, InputStream)
 */
protected final void parse(final QueryRuntime queryRuntime, final ContentHandler contentHandler, final InputStream input) throws IOException, TLException {
	// Set on every call, since TagSoup sends its events to whatever handler it holds when parsing
	// starts.
	m_htmlParser.setContentHandler(contentHandler);
	try {
		m_htmlParser.parse(new InputSource(input));
	} catch (final SAXException exception) {
		exception.printStackTrace();
		// Only SAX errors are wrapped; an IOException from TagSoup passes through unchanged.
		throw new TLException(exception);
	}
}


//#############################################################################
/** The parser. */
private final Parser m_htmlParser=new Parser();
//#############################################################################


} // HTMLParser
