package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

/**
 * This interface represents a parser factory, which supplies a parser that
 * reads an <code>InputStream</code> and yields XML to an
 * <code>OutputSequence</code>.  Multiple parsers for multiple sources is
 * supported.
 */
public interface ParserFactory
{
    /**
     * Creates a new <code>Parser</code> instance based on the specified
     * <code>uri</code> and <code>contentType</code>.  The <code>uri</code>
     * serves to indicate where the stream originated while the
     * <code>contentType</code> serves to indicate how the stream is interpreted.
     */
    Parser newParser(QueryRuntime queryRuntime, CharArrayReference uri,
                                CharArrayReference contentType)
        throws TLException;

    /**
     * Returns true if this factory produces parsers that process one or more
     * documents from an input stream.
     */
    boolean isAggregated();
}
