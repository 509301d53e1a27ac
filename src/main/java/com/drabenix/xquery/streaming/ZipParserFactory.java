package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

/**
 * The <code>ZipParserFactory</code> constructs a {@link com.drabenix.xquery.streaming.ZipParser ZipParser}.
 * 
 */
public class ZipParserFactory implements ParserFactory
{
	    /*
	     * public interface
	     */

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.ParserFactory#isAggregated()
	 */
	public final boolean isAggregated() {
		// the parser this factory constructs is an aggregated parser
		return true;
	}





	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.ParserFactory#newParser(com.drabenix.xquery.QueryRuntime, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference)
	 */
	public final Parser newParser(QueryRuntime contextRuntime,
			CharArrayReference uri, CharArrayReference contentType)
	throws TLException
	{
		// A new parser per request, because ZipParser keeps per-archive state and reports itself
		// as not reusable.
		return new ZipParser(uri);
	}

}
