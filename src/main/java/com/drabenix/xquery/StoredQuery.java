package com.drabenix.xquery;

import com.drabenix.error.TLException;

/**
 * An interface defining a stored XQuery procedure.
 */
public interface StoredQuery extends XQueryStatement {
	/**
	 * Store (Save) this query.
	 */
	public void store() throws TLException;

	/**
	 * Retrieve (Qualify) this stored query.
	 */
	public void retrieve() throws TLException;
}
