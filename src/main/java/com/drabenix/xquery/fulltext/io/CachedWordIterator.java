/*
 * Wraps another WordIterator and keeps a copy of every word it returns, so that reset can replay
 * the words from the start without reading the source again. Words are pulled from the wrapped
 * iterator only once the cached ones are used up, and m_isComplete stops further pulls after it
 * yields null. refresh drops the cache and restarts the wrapped iterator; release frees the
 * wrapped iterator and every cached copy.
 */
package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.TextBreak;
import com.drabenix.xquery.fulltext.TextOptions;
import com.drabenix.xquery.fulltext.WordIterator;

public class CachedWordIterator
    implements WordIterator {

    //
    // Data
    //

    private final WordIterator m_wordIterator;

    /**
     * Copies of the words read so far, grown in blocks of WORDS_BLOCK_SIZE; entries 0 to
     * m_wordsLocalLength - 1 are filled.
     */
    private CharArrayReference[] m_wordsLocal;
    private int m_wordsLocalLength;

    private boolean m_isComplete;
    /**
     * Read index into m_wordsLocal; it never exceeds m_wordsLocalLength and equals it while new
     * words are being pulled.
     */
    private int m_position;

    //
    // Constants
    //

    /** Words block size. */
    private static final int WORDS_BLOCK_SIZE = 128;

    //
    // Constructors
    //

    /** Constructs a cached word iterator for the specified word iterator. */
    public CachedWordIterator(WordIterator wordIterator) {
        m_wordIterator = wordIterator;
        m_wordsLocal = new CharArrayReference[WORDS_BLOCK_SIZE];
    }

    //
    // Public methods
    //

	////////
    // WordIterator methods
	////////

    /** Initialize. */
    public final void initialize(QueryRuntime runtime, TextOptions options, FTLanguage language) {
        m_wordIterator.initialize(runtime, options, language);
    }

    public final void refresh() throws TLException {
        m_wordIterator.refresh();
        m_isComplete = false;
        m_position = 0;
        for (int i=0; i<m_wordsLocalLength; i++) {
            m_wordsLocal[i].release();
            m_wordsLocal[i] = null;
        }
        m_wordsLocalLength = 0;
    }

    /** Returns true if there are more words in the iterator. */
    public final boolean hasNext(TextBreak textBreak) throws TLException {
        return (m_position < m_wordsLocalLength) ||
               m_wordIterator.hasNext(textBreak);
    }

    /** Returns the next word in the iterator. */
    public final CharArrayReference next(TextBreak textBreak) throws TLException {
        CharArrayReference nextToken = null;
        if (m_position < m_wordsLocalLength) {
            nextToken = m_wordsLocal[m_position];
            m_position++;
        }
        else if (!m_isComplete) {
            // The caller gets the wrapped iterator's own token, while a copy goes into the cache,
            // because a BaseTextIterator releases the original on its next call.
            nextToken = m_wordIterator.next(textBreak);
            if (nextToken != null) {
                if (m_wordsLocalLength == m_wordsLocal.length) {
                    // When full, for example at 128 entries, the array grows to 256 and the
                    // existing words are copied over.
                    CharArrayReference[] array = new CharArrayReference[m_wordsLocalLength + WORDS_BLOCK_SIZE];
                    System.arraycopy(m_wordsLocal, 0, array, 0, m_wordsLocalLength);
                    m_wordsLocal = array;
                }
                m_wordsLocal[m_wordsLocalLength] = nextToken.copy(false);
                m_wordsLocalLength++;
                m_position++;
            }
            else {
                m_isComplete = true;
            }
        }
        return nextToken;
    }

    /** Reset read pointer so we can re-read existing data. */
    public final void reset() throws TLException {
        m_position = 0;
    }

    /** Called before releasing iterator. */
    public final void release() {
        m_wordIterator.release();
        for (int i=0; i<m_wordsLocalLength; i++) {
            m_wordsLocal[i].release();
            m_wordsLocal[i] = null;
        }
        // With the array gone, the iterator must not be used after release.
        m_wordsLocal = null;
    }

}
