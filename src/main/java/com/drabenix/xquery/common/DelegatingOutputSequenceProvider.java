/*
 * Adapts an InputSequence to the OutputSequenceProvider interface by forwarding each call: next
 * advances the input, provide copies the input's items into the given output, getDocumentURI reads
 * the input's URI, and release ends the input. The query runtime argument is never consulted, and
 * the provider never reports itself as aggregated.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;

/**
 * DelegatingOutputSequenceProvider.java
 */
public class DelegatingOutputSequenceProvider implements
		OutputSequenceProvider {

	/**
	 * the input sequence delegate
	 */
	final private InputSequence m_inputSequence;
	
	/**
	 * constructor
	 * @param argInputSequence
	 */
	public DelegatingOutputSequenceProvider(final InputSequence argInputSequence) { 
		m_inputSequence = argInputSequence;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#isAggregated()
	 */
	public final boolean isAggregated() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#next(com.drabenix.xquery.QueryRuntime)
	 */
	public final boolean next(final QueryRuntime queryRuntime) throws TLException {
		return m_inputSequence.next();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#provide(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.io.OutputSequence)
	 */
	public void provide(final QueryRuntime queryRuntime, final OutputSequence outputSequence) throws TLException {
		// All items go into the output in a single storeAll call rather than one per next.
		m_inputSequence.storeAll(outputSequence, 0);
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#getDocumentURI()
	 */
	public final CharArrayReference getDocumentURI() throws TLException { 
		final XSString xsString = new XSString();
		m_inputSequence.getDocumentURI(xsString);
		// An empty URI is returned as null instead of an empty string.
		return xsString.isEmpty() ? null : xsString;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#release()
	 */
	public final void release() throws TLException {
		m_inputSequence.end();
	}

}
