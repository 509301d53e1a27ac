package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * A push-style producer of documents. <code>ProxiedIOSequence</code> turns it, possibly on
 * a thread of its own, into an <code>InputSequence</code>.
 */
public interface OutputSequenceProvider {

	/**
	 * Moves to the next document.
	 *
	 * @return false when there is no further document.
	 */
	boolean next(QueryRuntime queryRuntime) throws TLException;

	/**
	 * Pushes the current document into the output sequence.
	 */
	void provide(QueryRuntime queryRuntime, OutputSequence outputSequence) throws TLException;

	/**
	 * Returns the URI of the current document, or null.
	 */
	CharArrayReference getDocumentURI() throws TLException;

	/**
	 * Tells whether the provider delivers all its documents in one call to
	 * <code>provide</code>.
	 */
	boolean isAggregated();

	/**
	 * Releases the resources the provider holds.
	 */
	void release() throws TLException;
}
