package com.drabenix.xquery.paging;

import com.drabenix.error.TLException;
import com.drabenix.util.buffer.Buffer;

import java.io.IOException;

/**
 * The key of a page stored by a <code>PageService</code>.
 */
public interface PageKey {

	/**
	 * Returns the identifier of the page in its session.
	 */
	long getIdentifier();

	/**
	 * Marks the page as no longer valid.
	 */
	void invalidate();

	/**
	 * Deletes the page.
	 */
	void delete();

	/**
	 * Reads the page into the buffer.
	 *
	 * @return The buffer filled.
	 */
	Buffer retrieve(Buffer buffer) throws IOException, TLException;

	/**
	 * Reads the page into the array.
	 *
	 * @return The number of bytes read.
	 */
	int retrieve(byte[] buffer) throws IOException;
}
