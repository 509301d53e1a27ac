/*
 * Builds the errors raised by stream descriptors. Each factory pairs an error code with a message
 * pattern whose {0} is filled from its single argument, and attaches the underlying cause when
 * there is one.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.exception.ChainableException;

public
class StreamException extends ChainableException
{
    public static final StreamException malformedURI(final CharArrayReference uri,
						     final Exception cause)
    {
	final StreamException result;
		
	result = new StreamException("xq-dynamic-20000",
				     "{0} is not a well-formed URI.",
				     new Object[] { uri },
				     cause);
		
	return result;
    }

    public static final StreamException uriNotLoaded(final CharArrayReference uri,
						     final Exception cause)
    {
	final StreamException result;
		
	result = new StreamException("xq-dynamic-20001",
				     "{0} could not be loaded.",
				     new Object[] { uri },
				     cause);
		
	return result;
    }

    /**
     * Has no cause. The index is boxed to fill the {0} slot, so index 3 gives "No user stream
     * defined at index 3."
     */
    public static final StreamException userStreamNotPresent(final int index)
    {
	final StreamException result;
		
	result = new StreamException("xq-dynamic-20002",
				     "No user stream defined at index {0}.",
				     new Object[] { new Integer(index) },
				     null);
		
	return result;
    }
	
    protected
    StreamException(final String errorCode,
		    final String messageFormat,
		    final Object[] initargs,
		    final Throwable cause)
    {
	super(errorCode,messageFormat,initargs,cause);
    }
}
