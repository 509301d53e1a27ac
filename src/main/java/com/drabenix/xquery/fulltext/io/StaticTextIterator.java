/*
 * Splits a bound character range into words using the FTLanguage given to initialize, which must
 * be called before hasNext or next. hasNext looks one word ahead and keeps it in m_lastSavedWord.
 * next hands that word out, or finds one itself, and releases the word it returned on the previous
 * call. The TextBreak arguments are not used. refresh rewinds to the start of the text and
 * releases held words, and bind replaces the text and then calls refresh.
 */
package com.drabenix.xquery.fulltext.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.TextBreak;
import com.drabenix.xquery.fulltext.TextOptions;
import com.drabenix.xquery.fulltext.WordIterator;

/**
 * A word iterator over a fixed piece of text.
 */
public class StaticTextIterator implements WordIterator {

	public StaticTextIterator() {
	}

	public StaticTextIterator(CharArrayReference text) {
		m_text = text;
		m_offset = text.getOffset();
		m_end = m_offset + text.length();
		m_lastReturned = CharArrayReference.NULL_REFERENCE;
	}

	public final void initialize(QueryRuntime runtime, TextOptions options, FTLanguage language) {
		m_ftLanguage = language;
	}

	public final void refresh() {
		m_offset = m_text.getOffset();
		if (m_lastSavedWord != null) {
			m_lastSavedWord.release();
			m_lastSavedWord = null;
		}
		if (m_lastReturned != null) {
			m_lastReturned.release();
			m_lastReturned = CharArrayReference.NULL_REFERENCE;
		}
	}

	public final boolean hasNext(TextBreak textBreak) {
		if (m_lastSavedWord == null) {
			m_lastSavedWord = findNextWord();
		}

		return m_lastSavedWord != null;
	}

	public final CharArrayReference next(TextBreak textBreak) {
		if (m_lastReturned != null) {
			m_lastReturned.release();
			m_lastReturned = null;
		}
		if (m_lastSavedWord != null) {
			m_lastReturned = m_lastSavedWord;
			m_lastSavedWord = null;
		}
		else {
			m_lastReturned = findNextWord();
		}
		return m_lastReturned;
	}

	public final void reset() {
		refresh();
	}

	public final void release() {
		refresh();
		m_text = null;
	}

	public final void bind(CharArrayReference text) {
		m_text = text;
		m_offset = text.getOffset();
		m_end = m_offset + text.length();
		refresh();
	}

	private final CharArrayReference findNextWord() {
		CharArrayReference word = null;
		if (m_offset < m_end) {
			int start = m_offset;
			// Example: over text at offset 0, if findNextWordStart returns 2 and findNextWordEnd
			// returns 5, the word spans 2 to 5 relative to the text's offset, and the next search
			// starts at 5. The end search begins at start + 1, so a word has at least one
			// character.
			start = m_ftLanguage.findNextWordStart(null, m_text.getArray(), start, m_end);
			m_offset = m_ftLanguage.findNextWordEnd(null, m_text.getArray(), start + 1, m_end);
			if (start < m_end) {
				word = m_text.getSubSequence(start - m_text.getOffset(), m_offset - m_text.getOffset());
			}
		}
		return word;
	}

	private FTLanguage m_ftLanguage;

	private CharArrayReference m_text;

	private int m_offset;

	private int m_end;

	private CharArrayReference m_lastSavedWord;

	private CharArrayReference m_lastReturned;

}
