/*
 * Filters the matches of a wrapped operand by how far apart the matched tokens lie, counted in
 * words, sentences or paragraphs between them. FTDecorator's matchWord and subsequentMatch pass
 * each token list to implMatch, which keeps or drops the whole list against the closed range
 * m_lower to m_upper; both bounds start at 0 until setBounds or bind sets them.
 */
package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.FTOperandFactory;

public class FTDistance extends FTDecorator {

  public static final int WORD_DISTANCE = 0;
  public static final int SENTENCE_DISTANCE = 1;
  public static final int PARAGRAPH_DISTANCE = 2;
  private final int m_type;
  private int m_lower;
  private int m_upper;

  /* (non-Javadoc)
   * @see com.drabenix.xquery.fulltext.operand.FTDecorator#FTDecorator(com.drabenix.xquery.fulltext.operand.FTOperand)
   */
  public FTDistance(FTOperand ftOperand, int type) {
    super(ftOperand);

    assert (type == WORD_DISTANCE
        || type == SENTENCE_DISTANCE
        || type == PARAGRAPH_DISTANCE) :
      "FTDistance(): unrecognized type.";

    m_type = type;
  }

  public final boolean bind(int position, TypedValue value)
  throws TLException {
    boolean result = false;
    // A bound is replaced when -position - 1 equals its current value, e.g. position -3 binds a
    // bound holding 2; the value is cast to XSInteger, and any other position goes to the wrapped
    // operand.
    if (-position - 1 == m_lower) {
      result = true;
      m_lower = ((XSInteger) value).getIntegerValue();
    } else if (-position - 1 == m_upper) {
      result = true;
      m_upper = ((XSInteger) value).getIntegerValue();
    } else {
      result = super.bind(position, value);
    }
    return result;
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.fulltext.operand.FTDecorator#implMatch(com.drabenix.xquery.fulltext.FTMatchToken)
   */
  public final FTMatchToken implMatch(FTMatchToken ftMatchToken)
  throws TLException {
    // Every token is measured against each other token at the same or a later word position; the
    // last token has no such partner, so its min stays Integer.MAX_VALUE and it is not checked.
    FTMatchToken outerList = ftMatchToken;
    while (outerList != null) {
      int min = Integer.MAX_VALUE;
      FTMatchToken innerList = ftMatchToken;
      while (innerList != null) {
        if (outerList != innerList
            && outerList.getWord() <= innerList.getWord()) {
          min = Math.min(Math.abs(distance(outerList, innerList)), min);
        }
        innerList = innerList.next();
      }
      // A single pair outside the range rejects the whole list: null is returned and the decorator
      // asks the wrapped operand for its next match.
      if (min != Integer.MAX_VALUE
          && (min < m_lower || min > m_upper)) {
        outerList = null;
        ftMatchToken = null;
      }
      if (outerList != null) {
        outerList = outerList.next();
      }
    }
    return ftMatchToken;
  }

  /**
   * Appends the encoded operand and its distance bounds to the given buffer.
   */
  public final void encode(UnsyncStringBuffer appender) {
    super.encode(appender);

    FTOperandFactory.encodeFTDistance(appender, m_type, m_lower, m_upper);
  }

  /**
   * Recursively compares all of the operands and match words/values.
   *
   * @param ftOperand FTOperand
   * @return true FTOperand and all its children are equivalent. false, otherwise.
   */
  public final boolean equals(FTOperand ftOperand) {
    return super.equals(ftOperand) &&
      m_type == ((FTDistance) ftOperand).m_type &&
      m_upper == ((FTDistance) ftOperand).m_upper &&
      m_lower == ((FTDistance) ftOperand).m_lower;
  }

  public final void setBounds(int lower, int upper) {
    m_lower = lower;
    m_upper = upper;
  }

  /**
   * Returns the distance between the end word position of first, exclusive
   * and second.
   */
  private final int distance(FTMatchToken first, FTMatchToken second) {
    int result;
    switch (m_type) {
    case WORD_DISTANCE:
      // Counts the words strictly between the two matches: first ending at word 3 and a two-word
      // phrase ending at word 7 gives 7 - 2 - 3 = 2.
      result = second.getWord() -
          second.getPhraseLength() -
        first.getWord();
      break;
    case SENTENCE_DISTANCE:
      // Sentences 2 and 5 give 2; adjacent sentences give 0 and the same sentence -1, which
      // implMatch turns into 1 by taking the absolute value.
      result = second.getSentence() -
        first.getSentence() - 1;
      break;
    case PARAGRAPH_DISTANCE:
      result = second.getParagraph() -
        first.getParagraph() - 1;
      break;
    default:
      assert (false) : "FTDistance::distance(): unknown unit type.";
      result = 0;
    }
    return result;
  }
}
