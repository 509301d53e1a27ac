package com.drabenix.xquery.io;

/**
 * Thrown, unchecked, when a query is stopped while a sequence is being produced or consumed
 * (for example when a producer thread is interrupted).
 */
public class QueryTerminatedException extends RuntimeException {

	/**
	 * Creates a <code>QueryTerminatedException</code>.
	 */
	public QueryTerminatedException() {
		// The message is the same for every termination, and no cause is attached.
		super("The query was terminated.");
	}
}
