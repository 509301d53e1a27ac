package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.FTMatchSet;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.Word;
import com.drabenix.xquery.fulltext.WordIterator;

/**
 * A simple fulltext word matcher. The words are in a specific order.
 */
abstract class FTMatchPhrase extends FTBaseMatch {

  /**
   * Set to null once it runs out; later words then come only from the m_words cache.
   */
  private WordIterator m_phrase;
  private Word[] m_words = new Word[ALLOCATION_SIZE];
  private int m_index;
  private int m_count;
  private Word m_word;
  private int m_matchCount;
  private int m_sentence;
  private final int m_atomIndex;

  /**
   * m_words grows by this many entries at a time: 8, then 16, then 24.
   */
  private static final int ALLOCATION_SIZE = 8;

  /**
   * @param index
   *          the atom index
   * @param phrase
   *          not null
   * @param ftComparator
   *          not null
   */
  public FTMatchPhrase(int index, WordIterator phrase,
                       FTComparator ftComparator) {
    super(index, ftComparator);
    m_atomIndex = index;
    m_phrase = phrase;
    // always add "1" to the matchCount, this will keep the method
    // isMatchInProgress() from returning false until at least one word in the
    // phrase has been matched.
    m_matchCount = 1;
  }

  /**
   * Resets the state of the interface.
   * 
   * @param ftMatchSet
   *          the destination set
   * @thows TLException
   */
  public final void reset(FTMatchSet ftMatchSet) throws TLException {
    super.reset(ftMatchSet);
    m_matchCount = 0;
    m_index = -1;
    // m_index starts at -1 so nextWord moves it to 0 and loads or re-reads the first phrase word.
    m_word = nextWord();
    m_sentence = Integer.MAX_VALUE;
  }

  /**
   * @see com.drabenix.xquery.fulltext.operand.FTOperand#matchWord(FTMatchSet, int,
   *      int, int, Word)
   */
  public final FTMatchToken matchWord(FTMatchSet ftMatchSet,
                                      int paragraphIndex, int sentenceIndex,
                                      int wordIndex, Word word)
      throws TLException {
    FTMatchToken result = null;
    if (word != null) {
      if (equals(word, m_word)) {
        if (m_matchCount == 0) {
          m_sentence = sentenceIndex;
        }
        m_word = nextWord();
        // The end of the phrase means a full match. The state rewinds to word 0 so overlapping
        // later matches can be found.
        if (m_word == null) {
          m_index = 0;
          m_word = m_words[0];

          result = getToken(ftMatchSet);
          // The count passed is the phrase length, and the last argument is how many sentences the
          // match covers.
          result.update(m_atomIndex, paragraphIndex, sentenceIndex, wordIndex,
                        m_matchCount + 1, sentenceIndex - m_sentence);
          m_matchCount = 0;
        } else {
          ++m_matchCount;
        }
      } else if (m_matchCount > 0) {
        m_matchCount = 0;
        m_index = 0;
        m_word = m_words[0];

        result = matchWord(ftMatchSet, paragraphIndex, sentenceIndex, wordIndex,
                           word);
      }
      // Updated only while no match is in progress, so the span is measured from the sentence
      // where the match began.
      if (m_matchCount == 0) {
        m_sentence = sentenceIndex;
      }
    } else {
      // At the end of the text a phrase begun can no longer complete.
      m_matchCount = 0;
    }
    return result;
  }

  /**
   * @see com.drabenix.xquery.fulltext.operand.FTOperand#isMatchInProgress()
   */
  public final boolean isMatchInProgress() {
    return m_matchCount > 0;
  }

  /**
   * Recursively compares all of the operands and match words/values.
   * 
   * @param ftOperand
   *          FTOperand
   * @return true FTOperand and all its children are equivalent. false,
   *         otherwise.
   */
  public final boolean equals(FTOperand ftOperand) {
    return super.equals(ftOperand) &&
        m_index == ((FTMatchPhrase) ftOperand).m_index &&
        m_phrase.equals(((FTMatchPhrase) ftOperand).m_phrase);
  }

  protected final WordIterator getPhrase() {
    return m_phrase;
  }

  /**
   * Reads each phrase word from the iterator once and caches it, so later passes replay from
   * m_words; returns null past the last word.
   */
  protected final Word nextWord() throws TLException {
    Word result = null;
    ++m_index;
    if (m_index == m_count) {
      if (m_phrase != null) {
        CharArrayReference word = m_phrase.next(null);
        if (word != null) {
          result = newWord(word);

          // The array is grown by copying before it overflows, keeping the words already cached.
          if (m_count == m_words.length) {
            // -- allocate more space
            Word[] words = new Word[m_count + ALLOCATION_SIZE];
            System.arraycopy(m_words, 0, words, 0, m_count);
            m_words = words;
          }
          m_words[m_count] = result;
          ++m_count;
        } else {
          m_phrase.release();
          m_phrase = null;
        }
      }
    } else {
      result = m_words[m_index];
    }
    return result;
  }
}
