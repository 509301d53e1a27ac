/*
 * Supplies the shared WordIterator logic for iterators that receive text from a FullTextModel: one
 * word of lookahead for hasNext, pooled release of returned words, and a running word count.
 * Subclasses implement findNextWord and the model methods. initialize must run first, since it
 * sets the FTLanguage and registers this iterator with the model so the model's callbacks reach
 * assign and the mark methods.
 */
package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.TextBreak;
import com.drabenix.xquery.fulltext.TextOptions;
import com.drabenix.xquery.fulltext.WordIterator;

public abstract class BaseTextIterator implements WordIterator {

    protected final FullTextModel m_fullTextModel;

    /**
     * Word found by hasNext but not yet handed out by next; hasNext calls findNextWord only while
     * this is null.
     */
    private CharArrayReference m_savedFromHasNext;
    /**
     * Word most recently returned by next; it stays valid only until the following next or
     * release, which gives it back to the pool.
     */
    private CharArrayReference m_lastWordReturned;

    protected FTLanguage m_ftLanguage;

    /**
     * Incremented on every next call; MixedElementModel compares it with a saved value to tell
     * whether words were read since its last text.
     */
    protected int m_wordCount;

    protected BaseTextIterator(FullTextModel fullTextModel) {
        m_fullTextModel = fullTextModel;
    }

    public void initialize(QueryRuntime runtime, TextOptions options, FTLanguage language) {
        m_ftLanguage = language;
        m_fullTextModel.initialize(runtime, this);
    }

    public boolean hasNext(TextBreak textBreak) throws TLException {
        if (m_savedFromHasNext == null) {
            m_savedFromHasNext = findNextWord(textBreak);
        }
        return m_savedFromHasNext != null;
    }

    public final CharArrayReference next(TextBreak textBreak) throws TLException {
        // Return the last returned result to the pool.
        if (m_lastWordReturned != null) {
            m_lastWordReturned.release();
            m_lastWordReturned = null;
        }

        // Get the new result.
        CharArrayReference nextToken;
        if (m_savedFromHasNext != null) {
            // A word taken from the lookahead is recorded as last returned, so it is
            // released by the following next or by release.
            nextToken = m_savedFromHasNext;
            m_savedFromHasNext = null;
        }
        else {
            nextToken = findNextWord(textBreak);
        }
        m_lastWordReturned = nextToken;

        m_wordCount++;
        return nextToken;
    }

    public void release() {
        if (m_savedFromHasNext != null)
            m_savedFromHasNext.release();
        m_savedFromHasNext = null;
        if (m_lastWordReturned != null) {
            m_lastWordReturned.release();
            m_lastWordReturned = null;
        }
    }

    public final int getWordCount() {
        return m_wordCount;
    }

	////////
	// Model methods
    ////////

    protected abstract CharArrayReference findNextWord(TextBreak textBreak) throws TLException;

    protected abstract void markWordBoundary();
    protected abstract void markSentenceBoundary();
    protected abstract void markParagraphBoundary();

    protected abstract void assign(CharArrayReference data);

}
