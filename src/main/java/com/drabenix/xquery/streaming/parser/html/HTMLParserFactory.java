/*
 * Supplies a fresh HTMLParser per request, bound to the requested URI; the runtime and content
 * type are not consulted.
 */
package com.drabenix.xquery.streaming.parser.html;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.ParserFactory;

/**
 * <code>HTMLParserFactory</code> produces <code>HTMLParser</code>s.
 *
 */
public class HTMLParserFactory implements ParserFactory {


/**
 * @see ParserFactory#isAggregated()
 */
public final boolean isAggregated() {
	return false;
}


/**
 * @see com.drabenix.xquery.streaming.ParserFactory#newParser(QueryRuntime, CharArrayReference, CharArrayReference)
 */
public final Parser newParser(final QueryRuntime queryRuntime, final CharArrayReference uri, final CharArrayReference contentType) throws TLException {
    // The URI is kept by the parser and becomes the URI stored for the parsed document.
    return new HTMLParser(uri);
}


} // HTMLParserFactory
