/*
 * Hands out a new BinaryParser per request, using the relative URI as its document URI and the
 * MIME type as its content type.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

public class BinaryParserFactory implements ParserFactory {

    public final boolean isAggregated() {
	return false;
    }

    public final Parser newParser( QueryRuntime queryRuntime,
				   CharArrayReference relativeURI,
				   CharArrayReference mimeType )
	throws TLException {
	return new BinaryParser( relativeURI, mimeType );
    }
}
