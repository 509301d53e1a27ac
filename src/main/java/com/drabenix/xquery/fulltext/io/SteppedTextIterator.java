/*
 * Produces words from text that a full text model hands over one piece at a time through assign,
 * together with word, sentence and paragraph boundary marks. findNextWord scans the current piece
 * with the FTLanguage. A word lying wholly inside the piece is returned as a subsequence of it,
 * while a word reaching the piece's end is copied into m_buffer and completed from the next piece.
 * A null result means the piece is used up and more text must be assigned; a boundary mark makes a
 * word cut at the piece end count as finished.
 */
package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.TextBreak;

/**
 * Iterates over words in text that a full text model assigns piece by
 * piece. A word that spans successive pieces of text is collected in a
 * buffer until its end is found or a boundary is marked.
 */
public class SteppedTextIterator extends BaseTextIterator {

	private final UnsyncStringBuffer m_buffer = new UnsyncStringBuffer();

	private CharArrayReference m_textReference;

	private char[] m_text;

	private int m_offset;

	private int m_current;

	private int m_end;

	private boolean m_markNextAsStartOfSentence;

	private boolean m_markNextAsStartOfParagraph;

	/**
	 * Set by any boundary mark; it tells the scan that a word running to the end of the piece must
	 * not continue into the next piece.
	 */
	private boolean m_isCurrentWordComplete;

	/**
	 * True when a null return left a partial word in m_buffer; the next piece then continues that
	 * word from its first character.
	 */
	private boolean m_isWordInProgress;

    public SteppedTextIterator(FullTextModel model) {
		super(model);
	}

	public void refresh() throws TLException {
		m_current = 0;
		m_end = 0;
	}

    public void reset() throws TLException {
		release();
		m_text = null;
		m_current = 0;
		m_end = 0;
	}

    protected CharArrayReference findNextWord(TextBreak textBreak) throws TLException {

		// A word that a boundary mark finished in the buffer is returned on its own before any new
		// text is scanned.
		if (m_isWordInProgress == false) {
			m_buffer.clear();
		}
		else if (m_isCurrentWordComplete == true){
			m_isWordInProgress = false;
			return m_buffer;
		}

		m_isCurrentWordComplete = false;
		CharArrayReference word = null;
		int wordStart = -1;

		FOREVER: while (word == null) {

			if (m_current >= m_end){
				// A pending paragraph start takes precedence over a sentence start, and in that
				// case the sentence flag stays set.
				if (m_markNextAsStartOfParagraph) {
					if (textBreak != null) {
						textBreak.markAsStartOfParagraph();
					}
					m_markNextAsStartOfParagraph = false;
				}
				else if (m_markNextAsStartOfSentence) {
					if (textBreak != null) {
						textBreak.markAsStartOfSentence();
					}
					m_markNextAsStartOfSentence = false;
				}

				m_text = null;

				if ((m_buffer.length() > 0) && (m_current == m_end) && (m_isCurrentWordComplete)) {
					return m_buffer;
				}
				m_isWordInProgress = (wordStart >= 0);
				return null;
			}

			if (m_text != null) {
				if (m_isWordInProgress == false && wordStart < 0) {
					m_current = m_ftLanguage.findNextWordStart(textBreak, m_text, m_current, m_end);
					wordStart = (m_current < m_end) ? m_current : -1;
				}
				else if (wordStart < 0) {
					wordStart = m_offset;
				}

				do {
					if (m_current > m_end) {
						continue FOREVER;
					}
					else if (m_current == m_end) {
						// Example: if a boundary was marked, a piece "ab" whose word runs to its
						// end yields "ab". If not, "ab" is appended to m_buffer, the outer loop's
						// end branch sets m_isWordInProgress, and null is returned so the next
						// piece can continue the word.
						if (m_isWordInProgress || wordStart >= 0) {
							if (m_isCurrentWordComplete) {
								if (m_buffer.length() > 0) {
									m_buffer.append(m_text, wordStart, m_end - wordStart);
									word = m_buffer;
								}
								else {
									word = m_textReference.getSubSequence(wordStart - m_offset, m_current - m_offset);
								}
								m_markNextAsStartOfSentence = true;
                                continue FOREVER;
							}
							else {
								// Save whatever we have up to this point.
								m_buffer.append(m_text, wordStart, m_end - wordStart);
								continue FOREVER;
							}
						}
						else {
							// No word started in this text
							continue FOREVER;
						}
					}

					m_current = m_ftLanguage.findNextWordEnd(textBreak, m_text, m_current, m_end);

				} while (m_current >= m_end);

				m_isWordInProgress = false;

				if (m_buffer.length() > 0) {
					// If the break between the buffered part and this piece is ambiguous and the
					// word ends right at the piece start, the last buffered character is dropped
					// before the rest is joined.
					if (textBreak.wasLastWordBoundaryAmbiguous()) {
						if (m_current == m_offset) {
							m_buffer.deleteLastChar();
						}
						textBreak.reset(false);
					}
					word = m_buffer.append(m_text, m_offset, m_current - m_offset);
				}
				else {
					word = m_textReference.getSubSequence(wordStart - m_offset, m_current - m_offset);
				}
			}
			else if (m_buffer.length() > 0) {
				word = m_buffer;
			}
			else {
				break FOREVER;
			}
		}

		return word;
	}

	protected final void markWordBoundary() {
		m_isCurrentWordComplete = true;
	}

    protected final void markSentenceBoundary() {
		m_isCurrentWordComplete = true;
		m_markNextAsStartOfSentence = true;
	}

	protected final void markParagraphBoundary() {
		m_isCurrentWordComplete = true;
		m_markNextAsStartOfParagraph = true;
	}

	protected final void assign(CharArrayReference text) {
		m_textReference = text;
		m_text = text.getArray();
		m_offset = text.getOffset();
		m_current = m_offset;
		// Positions are absolute indices into the shared array, which is why the getSubSequence
		// calls subtract m_offset to get piece-relative bounds.
		m_end = m_current + text.getLength();
	}

}
