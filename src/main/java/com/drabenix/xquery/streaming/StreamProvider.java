package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.RawOutputSequence;

/**
 * interface StreamProvider
 *
 * This represents a source of material to be mediated by an InputSequence. A more generic
 * description of the concept would perhaps be an InformationResourceProvider or
 * InputSequenceProvider.
 */
public
interface StreamProvider
    extends OutputSequenceProvider
{
    /**
     * True when route() can copy the raw input without going through a parser.
     */
    boolean isDirect();

    void route(RawOutputSequence rawOutputSequence)
	throws TLException;
}
