/*
 * Holds a fixed-size array of words filled by add and replayed in order through hasNext and next.
 * One cursor, m_current, serves both filling and reading: each add wraps it back to zero after the
 * last slot is filled, so after wordCount adds the iteration starts at the first word. refresh and
 * reset also rewind it, and equality compares the arrays slot by slot.
 */
package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.TextBreak;
import com.drabenix.xquery.fulltext.TextOptions;
import com.drabenix.xquery.fulltext.WordIterator;

public class WordArrayIterator implements WordIterator
{
    //  -- Object Data ------------------------------------------------------------------------------------------------

    private final CharArrayReference[] m_words;
    /**
     * Shared write and read position, from 0 to the array length; next leaves it at the length
     * once every word has been read.
     */
    private int m_current;

    //  -- Methods ----------------------------------------------------------------------------------------------------

    public WordArrayIterator(int wordCount)
    {
        m_words = new CharArrayReference[wordCount];
    }

    public final void initialize(QueryRuntime runtime, TextOptions options, FTLanguage language)
    {
    }

    public final void refresh() throws TLException
    {
        m_current = 0;
    }

    public final boolean hasNext(TextBreak textBreak) throws TLException
    {
        return m_current < m_words.length;
    }

    public final CharArrayReference next(TextBreak textBreak) throws TLException
    {
        // Returns null instead of failing once the cursor has passed the end; with three words,
        // the fourth call returns null.
        return (m_current < m_words.length) ? m_words[m_current++] : null;
    }

    public final void reset() throws TLException
    {
        m_current = 0;
    }

    public final void release()
    {
    }

    public final boolean equals(Object obj)
    {
        return (obj instanceof WordArrayIterator)  &&  equals((WordArrayIterator)obj);
    }

    public final void add(String word)
    {
        assert word != null : "WordArrayIterator::add(): word is null.";
        // add wraps the cursor to zero itself, so this fires only when next has left the cursor at
        // the array length.
        assert m_current != m_words.length : "WordArrayIterator::add(): too many words.";
        m_words[m_current] = new CharString(word);
        if (++m_current == m_words.length)
            m_current = 0;
    }

    public final void add(CharArrayReference word)
    {
        assert word != null : "WordArrayIterator::add(): word is null.";
        assert m_current != m_words.length : "WordArrayIterator::add(): too many words.";
        m_words[m_current] = word;
        if (++m_current == m_words.length)
            m_current = 0;
    }
    
    public final CharArrayReference[] getWords()
    {
        return m_words;
    }

    public final boolean equals(WordArrayIterator iter)
    {
        boolean result = false;

        if (m_words.length == iter.m_words.length)
        {
            result = true;
            // Stops at the first unequal pair; arrays of different lengths are unequal without any
            // element being compared.
            for (int i = 0;  result  &&  i < m_words.length; ++i)
            {
                result = m_words[i].equals(iter.m_words[i]);
            }
        }

        return result;
    }
}
