package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;

/**
 * A sequence that can order its items itself.
 */
public interface Orderable {

	/**
	 * Asks the sequence to order its items by the given fields.
	 *
	 * @param fieldSet The ordering fields.
	 * @param isStable Whether the order must be stable.
	 * @param isOrdered Whether the input order is significant.
	 * @param isAlwaysFirst Whether empty keys sort first.
	 */
	void order(FieldSet fieldSet, boolean isStable, boolean isOrdered, boolean isAlwaysFirst) throws TLException;
}
