package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;

/**
 * interface StreamDescriptor
 *
 * This defines the operations available to obtain a URI stream. It is designed to allow
 * either files or DOM Document instances (or other content objects e.g. DOM NodeIterator)
 * to be bound through a URI to a query variable. In both cases the actual document accessed
 * is represented by a file name (path-name) or an instance of an object satisfying certain
 * constraints.
 */
public
interface StreamDescriptor
{
    //structural

    boolean isDocument()
	throws TLException;
	
    /**
     * The URI the descriptor was created from; getDocumentURI may differ once a document is
     * targeted.
     */
    CharArrayReference getOriginatingURI();
	
    CharArrayReference getDocumentURI();
	
    /**
     * May return null to signal that a collection has no further streams.
     */
    InputStream getStream(final QueryRuntime queryRuntime)
	throws TLException;
	
    boolean exists(QueryRuntime queryRuntime)
	throws TLException;
	
    /**
     * When false, parse failures in the content are tolerated rather than raised.
     */
    boolean isWellFormed();

    //retained responsibilities

    void close(InputStream inputStream)
	throws TLException;

    CharArrayReference getTransformation(QueryRuntime queryRuntime);
    /**
     * Returns a descriptor for a fresh pass; implementations may return themselves, so it can
     * carry shared state.
     */
    StreamDescriptor newInstance(boolean forDocument);
    /**
     * Narrows the descriptor to a single document within it before newInstance(true) is called.
     */
    void targetDocument(QueryRuntime queryRuntime, CharArrayReference documentURI)
	throws TLException;
}
