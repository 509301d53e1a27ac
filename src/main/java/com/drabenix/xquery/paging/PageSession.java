package com.drabenix.xquery.paging;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;

/**
 * A session of a <code>PageService</code>: the pages written in it live until it ends.
 */
public interface PageSession {

	/**
	 * Returns the identifier of the session.
	 */
	CharArrayReference getUniqueId();

	/**
	 * Tells whether the session is shared between queries.
	 */
	boolean isShared();

	/**
	 * Ends the session and frees its pages.
	 */
	void end() throws IOException;
}
