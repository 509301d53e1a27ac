package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parser for input that holds several documents in sequence; next moves to each one in turn.
 */
public interface CompositeParser extends Parser {

    /* Retrieve the document's URI. */
    public CharArrayReference getDocumentURI();

    /* Position input stream at the beginning of the next document */
    public boolean next( InputStream stream, boolean newStream )
	throws IOException, TLException;

}
