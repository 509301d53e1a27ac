/*
 * Accepts text and CDATA pieces and passes each to a private store method; isMoreDataRequired
 * always returns true.
 */
package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

public class PlainTextModel {

	private CharArrayReference m_current;
	private CharArrayReference m_last;
	private int m_paragraphOffset;

    public final void initialize(QueryRuntime runtime, BaseTextIterator baseTextIterator) {
	}

    /**
     * The last held reference is released before it is dropped, while m_current is only set to
     * null.
     */
    public final void refresh() {
		m_current = null;
		if (m_last != null) {
			m_last.release();
			m_last = null;
		}
	}

    public final boolean isMoreDataRequired() {
		return true;
	}

    public final void storeText(CharArrayReference data, int depth, boolean isComplete) throws TLException {
		store(data);
	}

    public final void storeCData(CharArrayReference data, int depth, boolean isComplete) throws TLException {
		store(data);
    }

	private final void store(CharArrayReference data) {
	}
}
