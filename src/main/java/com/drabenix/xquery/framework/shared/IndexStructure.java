package com.drabenix.xquery.framework.shared;

/**
 * An index built for a query (for example a hash-join table) that the
 * <code>IndexRegistry</code> may share between queries.
 */
public interface IndexStructure {

	/**
	 * Returns the identity under which the index is registered.
	 */
	String getIdentity();

	/**
	 * Frees the index.
	 */
	void close();

	/**
	 * Returns the estimated memory the index uses, in bytes.
	 */
	long estimateSizeInMemory();

	/**
	 * Tells whether the index is shared between queries.
	 */
	boolean isShared();
}
