package com.drabenix.xquery.io.cursor;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.io.pushdown.UniqueIdSet;

/**
 * Random access to the nodes of a sequence by node identity, used for hash-join matches.
 */
public interface RandomAccessCursor {

	/**
	 * Opens the cursor.
	 */
	void openCursor() throws TLException;

	/**
	 * Resets the cursor before a new target is set.
	 */
	void resetCursor() throws TLException;

	/**
	 * Restricts the cursor to the nodes with the given identities.
	 */
	void target(UniqueIdSet uniqueIdSet) throws TLException;

	/**
	 * Restricts the cursor to the document with the given URI.
	 */
	void targetDocument(CharArrayReference uri) throws TLException;
}
