package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.TextBreak;
import com.drabenix.xquery.fulltext.TextOptions;
import com.drabenix.xquery.fulltext.WordIterator;

/**
 * Stateless iterator that never yields a word; one shared instance serves every caller.
 */
public final class EmptyWordIterator
    implements WordIterator {

	////////
	// WordIterator methods
    ////////

    /** Initialize. */
    public final void initialize(QueryRuntime runtime, TextOptions options, FTLanguage language) {}

    public final void refresh() throws TLException {}

    /** Returns true if there are more tokens. */
    public final boolean hasNext(TextBreak textBreak) throws TLException {
        return false;
    }

    /** Returns the next word in the iterator. */
    public final CharArrayReference next(TextBreak textBreak) throws TLException {
        return null;
    }

    /** Reset read pointer so we can re-read existing data. */
    public final void reset() throws TLException {}

    /** Called before releasing iterator. */
    public final void release() {}

    //
    // Public static methods
    //

    public static final EmptyWordIterator getInstance() {
        // The constructor is private, so this instance is the only one.
        return INSTANCE;
    }

    //
    // Private static data
    //

    private static final EmptyWordIterator INSTANCE = new EmptyWordIterator();

    //
    // Constructors
    //

    private EmptyWordIterator() {}

}
