package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;

/**
 * This interface represents a parser, which reads a stream and yields
 * XML to an <code>OutputSequence</code>.
 */

public interface Parser
{
    /**
     * Reads an <code>InputStream</code>, parses the content, and writes
     * the resulting XML to the specified <code>OutputSequence</code>.
     * Whether all of the content or just one document's worth is parsed
     * is left up to the individual implementations.
     */
    void parse(QueryRuntime queryRuntime, OutputSequence output,
               InputStream istream)
        throws IOException, TLException;

    /**
     * Returns true if <code>parse</code> can be invoked successively on the
     * same instance without any side effects.
     */
    boolean isReusable();
}
