/*
 * Supplies a fresh PlainTextParser per request, keyed only by the URI; the runtime and content
 * type are ignored.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.ParserFactory;

/**
 * <code>PlainTextParserFactory</code> produces <code>PlainTextParser</code>s.
 *
 */
public class PlainTextParserFactory implements ParserFactory {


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
        // A new instance each time, since the parser reports itself not reusable and holds its own
        // buffer and URI.
        return new PlainTextParser(uri);
    }


} // PlainTextParserFactory
