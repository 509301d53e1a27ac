package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.fulltext.FTMatchSet;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.Word;

/**
 * Wraps one operand and filters its match tokens through implMatch; every other call is passed to
 * the wrapped operand unchanged.
 */
abstract class FTDecorator implements FTOperand {

  private final FTOperand m_ftOperand;

  /**
   * @param ftOperand the decorated operand, not null
   */
  public FTDecorator(FTOperand ftOperand) {
    // Only an assertion, so with assertions off a null operand gets through and fails on first
    // use.
    assert (ftOperand != null) : "FTDecorator(): ftOperand is null.";

    m_ftOperand = ftOperand;
  }

  /**
   * Resets the state of the interface.
   * 
   * @param ftMatchSet the destination set
   * @throws TLException
   */
  public void reset(FTMatchSet ftMatchSet) throws TLException {
    m_ftOperand.reset(ftMatchSet);
  }

  /**
   * @see com.drabenix.xquery.fulltext.operand.FTOperand#matchWord(com.drabenix.xquery.fulltext.FTMatchSet, int, int, int,
   *      com.drabenix.xquery.fulltext.Word)
   */
  public final FTMatchToken matchWord(FTMatchSet ftMatchSet,
                                      int paragraphIndex, int sentenceIndex, int wordIndex,
                                      Word word)
  throws TLException {
    FTMatchToken ftMatchToken = m_ftOperand.matchWord(ftMatchSet, paragraphIndex,
        sentenceIndex, wordIndex, word);

    FTMatchToken result = null;
    if (ftMatchToken != null) {
      // A rejected token does not end the search: the wrapped operand is asked for more matches
      // until one passes or it returns null.
      result = implMatch(ftMatchToken);

      //-- get additional matches until we find a satisfying result
      while (ftMatchToken != null && result == null) {
        ftMatchToken = m_ftOperand.subsequentMatch(ftMatchSet);

        if (ftMatchToken != null) {
          result = implMatch(ftMatchToken);
        }
      }
    }
    // A null word marks the end of the text, and only then may a subclass produce a late match
    // from the last token, which is null if no candidate was left.
    if (result == null && word == null) {
      result = implMatchEnd(ftMatchToken, paragraphIndex, sentenceIndex, wordIndex);
    }
    return result;
  }

  /**
   * @see com.drabenix.xquery.fulltext.operand.FTOperand#subsequentMatch(com.drabenix.xquery.fulltext.FTMatchSet)
   */
  public final FTMatchToken subsequentMatch(FTMatchSet ftMatchSet)
  throws TLException {
    // Same filtering loop as matchWord, but with no end-of-text step, since no word is passed
    // here.
    FTMatchToken ftMatchToken = m_ftOperand.subsequentMatch(ftMatchSet);

    FTMatchToken result = null;
    if (ftMatchToken != null) {
      result = implMatch(ftMatchToken);

      //-- get additional matches until we find a satisfying result
      while (ftMatchToken != null && result == null) {
        ftMatchToken = m_ftOperand.subsequentMatch(ftMatchSet);

        if (ftMatchToken != null) {
          result = implMatch(ftMatchToken);
        }
      }
    }
    return result;
  }

  /**
   * @see com.drabenix.xquery.fulltext.operand.FTOperand#isMatchInProgress()
   */
  public boolean isMatchInProgress() {
    return m_ftOperand.isMatchInProgress();
  }

  /**
   * Will encode this FTOperand into an UnsyncStringBuffer
   * for storage. Needs to be overridden if FTOperand is also
   * persistent FTOperand.
   *
   * @param appender not null
   */
  public void encode(UnsyncStringBuffer appender) {
    m_ftOperand.encode(appender);
  }

  /**
   * Will recursively compare two FTOperands. Needs to be overridden
   * if FTOperand is also persistent FTOperand.
   * @param ftOperand not null
   * @return true if equivalent
   */
  public boolean equals(FTOperand ftOperand) {
    // The cast holds because getClass() equality is tested first; a null argument throws.
    return getClass() == ftOperand.getClass() &&
      m_ftOperand.equals(((FTDecorator) ftOperand).m_ftOperand);
  }

  /**
   * Allows compiler to bind values to wild cards.
   *
   * @param position in String
   * @param value not null
   * @return true if position is recognized
   */
  public boolean bind(int position, TypedValue value)
  throws TLException {
    return m_ftOperand.bind(position, value);
  }

  /**
   * This method should be called when this operand is completly
   * binded and any arrays or lists should be made static.
   */
  public final void update() {
    m_ftOperand.update();
  }

  /**
   * @see com.drabenix.xquery.fulltext.operand.FTOperand#checkNegativeMatches()
   */
  public boolean checkNegativeMatches() {
    // A decorator reports whatever negative matches the wrapped operand reports.
    return m_ftOperand.checkNegativeMatches();
  }

  /**
   * Returns the token if it meets the decorator's condition, or null to ask for the next
   * candidate.
   */
  protected abstract FTMatchToken implMatch(FTMatchToken ftMatchToken)
  throws TLException;

  /**
   * This method will be called when the underlying operand's iterator has
   * reached the end of the text. Sub-operands may need to parse through a member of
   * FTMatchTokens in order to apply filters ("at start" is an example).
   * 
   * @return null if there isn't a match.
   */
  protected FTMatchToken implMatchEnd(FTMatchToken ftMatchToken,
                                      int currentParagraph, int currentSentence,
                                      int currentWord)
  throws TLException {
    return null;
  }
}
