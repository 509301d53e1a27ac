package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.FTOperandFactory;

import java.util.Arrays;

/**
 * Search operand that implements Full Text Content searches
 * (i.e., matching the start or end of content).
 */

public class FTContent extends FTDecorator {
  /**
   * Content search type looking for a match starting at the beginning of
   * the content.
   */
  public static final int START = 0;

  /**
   * Content search type looking for a match ending at the end of the
   * content.
   */
  public static final int END = 1;

  /**
   * Content search type looking for a match making up the entire
   * contents.
   */
  public static final int ENTIRE_CONTENT = 2;

  public FTContent(final FTOperand operand, final int matchType) {
    super(operand);

    assert matchType == START || matchType == END || matchType == ENTIRE_CONTENT :
           "FTContent(): unrecognized match type.";

    m_matchType = matchType;
  }

  /**
   * Unknown match types are encoded as START.
   */
  public final void encode(final UnsyncStringBuffer buffer) {
    super.encode(buffer);
    switch (m_matchType) {
      default:
      case START:
        FTOperandFactory.encodeFTContentAtStart(buffer);
        break;
      case END:
        FTOperandFactory.encodeFTContentAtEnd(buffer);
        break;
      case ENTIRE_CONTENT:
        FTOperandFactory.encodeFTContentEntireContent(buffer);
        break;
    }
  }

  public final boolean equals(final FTOperand aOperand) {
    return super.equals(aOperand) &&
           ((FTContent) aOperand).m_matchType == m_matchType;
  }

  /**
   * START is decided on each match. END and ENTIRE_CONTENT keep only the latest match and return
   * null here, leaving the decision to implMatchEnd when the total word count is known.
   */
  protected final FTMatchToken implMatch(FTMatchToken match) throws TLException {
    switch (m_matchType) {
      case START:
        match = isStart(match) ? match : null;
        break;
      case END:
      case ENTIRE_CONTENT:
        // Get rid of any old end match token, and save the new one for
        // possible later use in our end match report.
        if (m_lastMatchToken != null) m_lastMatchToken.unlock();
        (m_lastMatchToken = match).lock();
      // END and ENTIRE_CONTENT fall through here on purpose so that no match is reported yet.
      default:
        match = null;
    }

    return match;
  }

  /**
   * Called at the end of the content. Returns the last stored match if it fits, and always drops
   * this operand's lock on it.
   */
  protected FTMatchToken implMatchEnd(final FTMatchToken match,
                                      final int paragraph,
                                      final int sentence,
                                      final int total) throws TLException {
    FTMatchToken retMatch = null; // The default is the operand didn't match.

    switch (m_matchType) {
      case END:
      case ENTIRE_CONTENT:
        // If there was a match...
        if (m_lastMatchToken != null) {
          boolean matches = false;

          // Check if the last word matched completes this expression.
          if (m_matchType == END) matches = checkEnd(m_lastMatchToken, total);
          else matches = checkEntireContent(m_lastMatchToken, total);

          // If there was a match, and the previous node returned its match
          // (we are also responsible for freeing that nodes chain).
          if (matches) retMatch = m_lastMatchToken;

          // Clear out the last match token, we are no long responsible for
          // it.
          m_lastMatchToken.unlock();
          m_lastMatchToken = null;
        }
      default: break;
    }

    return retMatch;
  }

  /**
   * A token starts at word 0 when word - phraseLength + 1 == 0. For example, word 2 with phrase
   * length 3 starts at word 0.
   */
  private static final boolean isStart(final FTMatchToken match) {
    // Check to see if our match starts at the first position of the
    // expression.
    for (FTMatchToken token = match; token != null; token = token.next())
      if (token.getWord() - token.getPhraseLength() + 1 == 0) return true;

    return false;
  }

  private static final boolean checkEnd(final FTMatchToken match,
                                        final int totalWords) {
    boolean match_end_found = false; // The default is we weren't found one.

    // Check to see if our match ends on the last position of the
    // expression.
    for (FTMatchToken token = match;
         !match_end_found && token != null;
         token = token.next()) {
      // A token's word is the index of its last word, as in isStart: word 9 matches totalWords
      // 10.
      match_end_found = token.getWord() + 1 == totalWords;
    }

    return match_end_found;
  }

  /**
   * The tokens are sorted, which relies on how FTMatchToken orders itself, and must cover
   * 0..totalWords with no gaps or overlaps. For example, (word 1, len 2) and (word 4, len 3)
   * cover 5 words.
   */
  private static final boolean checkEntireContent(final FTMatchToken match,
                                                  final int totalWords) {
    final FTMatchToken[] matches = new FTMatchToken[ match.count() ];

    int index = -1;
    for (FTMatchToken token = match; token != null; token = token.next())
      matches[ ++index ] = token;

    Arrays.sort(matches);

    boolean match_found = true;

    int nextMatch = 0;
    for (int i = 0; match_found && i < matches.length; i++) {
      final FTMatchToken test = matches[i];
      final int start = test.getWord() - test.getPhraseLength() + 1;
      match_found = start == nextMatch;
      nextMatch = start + test.getPhraseLength();
    }
    if (match_found) match_found = nextMatch == totalWords;

    return match_found;
  }

  private final int m_matchType;

  // If this token is used for an ending match, then we'll store the token
  // in the following variable until the ending is determined.
  private FTMatchToken m_lastMatchToken;

  static Class loadClass(String name) {
    try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  static Class contentClass;
}
