package com.drabenix.xquery.streaming.parser.xml;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.ParserFactory;

/**
 * <code>XMLParserFactory</code> produces <code>XMLParserStub</code>s.
 * <p>
 * A new <code>XMLParserStub</code> is constructed and returned each time {@link #newParser(QueryRuntime, CharArrayReference, CharArrayReference)}
 * is invoked.
 *
 */
public final class XMLParserFactory implements ParserFactory {


    /**
     * @see ParserFactory#isAggregated()
     */
    public final boolean isAggregated() {
        // This factory returns false here, like the other factories in this package.
        return false;
    }


    /**
     * @see com.drabenix.xquery.streaming.ParserFactory#newParser(QueryRuntime, CharArrayReference, CharArrayReference)
     */
    public final Parser newParser(final QueryRuntime queryRuntime, final CharArrayReference uri, final CharArrayReference contentType) throws TLException {
        // Each call makes a new stub tied to the given runtime. The URI and content type are
        // ignored here, because the document URI is not passed to the stub.
        return new XMLParserStub(queryRuntime);
    }


    /**
     * Returns the singleton instance of the XML parser factory.
     *
     * @return  The singleton instance of type {@link XMLParserFactory}.
     */
    public static final XMLParserFactory getInstance() {
        // There is one shared factory that holds no state, so sharing it does not tie parsers to
        // each other.
        return INSTANCE;
    }


    //#############################################################################
    /** The singleton instance. */
    private final static XMLParserFactory INSTANCE=new XMLParserFactory();
    //#############################################################################


} // XMLParserFactory
