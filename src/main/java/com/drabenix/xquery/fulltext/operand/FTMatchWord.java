package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.FTMatchSet;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.fulltext.Word;

/**
 * A simple fulltext word matcher. It has a
 * reference to a Word which is used for
 * comparison.
 */
public class FTMatchWord extends FTBaseMatch {

  /**
   * Made once from the source text through newWord, so each call to matchWord only compares.
   */
  private final Word m_word;

  /**
   * @param index the atom index
   * @param word not null. Case sensitive words will not be
   *             correctly matched.
   * @param ftComparator not null
   */
  public FTMatchWord(int index,
                     CharArrayReference word,
                     FTComparator ftComparator) {
    super(index, ftComparator);
    m_word = newWord(word);
  }

  /**
   * @param index the atom index
   * @param word not null. Case sensitive words will not be
   *             correctly matched.
   * @param ftComparator not null
   */
  public FTMatchWord(int index,
                     String word,
                     FTComparator ftComparator) {
    this(index, new CharString(word), ftComparator);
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
    // A null word, meaning the end of text, never matches.
    if (word != null && equals(word, m_word)) {
      result = getToken(ftMatchSet);
      result.update(m_index, paragraphIndex, sentenceIndex, wordIndex);
    }
    return result;
  }

  /**
   * This method can be called by FTOperands when determining
   * the winner of a ANY match.
   *
   * @return false always.
   */
  public final boolean isMatchInProgress() {
    // A single word matches at once or not at all, so no partial state is ever held.
    return false;
  }

  /**
   * Used by the query engine to write this FTWord
   * into a compiler source file.
   *
   * @param appender
   */
  public final void encode(UnsyncStringBuffer appender) {
    FTOperandFactory.encodeWordMatch(appender,
        m_word.getBasis(), m_ftComparator.getUniqueId());
  }

  /**
   * Recursively compares all of the operands and match words/values.
   *
   * @param ftOperand FTOperand
   * @return true FTOperand and all its children are equivalent. false, otherwise.
   */
  public final boolean equals(FTOperand ftOperand) {
    // The casts hold only because super.equals is expected to check the class first; index and
    // word must both match.
    return super.equals(ftOperand) &&
      m_index == ((FTMatchWord) ftOperand).m_index &&
      m_word.equals(((FTMatchWord) ftOperand).m_word);
  }
}
