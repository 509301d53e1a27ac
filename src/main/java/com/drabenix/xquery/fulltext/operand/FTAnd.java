package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTMatchSet;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.fulltext.Word;

import java.util.LinkedList;

public class FTAnd extends FTAggregate {
  public FTAnd(final int numOperands) {
    super(numOperands);
    m_matches = new FTMatchToken[numOperands];
    m_additionalMatches = new LinkedList();
  }

  public FTAnd(final FTOperand[] operands) {
    super(operands);
    m_matches = new FTMatchToken[operands.length];
    m_additionalMatches = new LinkedList();
  }

  /**
   * Each held token is released once; release frees it only when no other lock remains.
   */
  public final void reset(final FTMatchSet set) throws TLException {
    super.reset(set);
    while (m_additionalMatches.size() > 0)
      release(set, (FTMatchToken) m_additionalMatches.removeFirst());
    m_matchCount = 0;

    for (int i = 0; i < m_matches.length; i++) {
      if (m_matches[i] != null) release(set, m_matches[i]);
      m_matches[i] = null;
    }
  }

  public final FTMatchToken matchWord(final FTMatchSet set,
                                      final int paragraph,
                                      final int sentence,
                                      final int wordIndex,
                                      final Word word) throws TLException {
    FTMatchToken token;
    boolean haveMatch = false;
    boolean matchComplete = true;

    for (int i = 0; i < m_operands.length; i++) {
      token = m_operands[i].matchWord(set, paragraph, sentence, wordIndex, word);

      if (token != null) {
        assert !set.contains(token);
        // This token is locked for as long as it sits in m_matches or m_additionalMatches.
        token.lock();
        if (m_matches[i] != null) {
          // Don't carry anything but the first match forward if we had matches
          // in previous search operands.  We might chain up to INT_MAX
          // (2147483647) matches in the final output phase if don't.
          if (!haveMatch && m_matchCount == m_operands.length) {
            // Release the old match we are discarding from the match set.
            release(set, m_matches[i]);
            // Prove that this element to be assigned isn't already in the
            // list.
            assert i == 0 || m_matches[i - 1] != token;
            assert i + 1 == m_matches.length || m_matches[i + 1] != token;
            m_matches[i] = token;
          } else m_additionalMatches.addLast(token);
        } else {
          // This slot is now filled for the first time, so m_matchCount moves toward
          // m_operands.length.
          m_matchCount++;
          // Prove that this element to be assigned isn't already in the
          // list.
          assert i == 0 || m_matches[i - 1] != token;
          assert i + 1 == m_matches.length || m_matches[i + 1] != token;
          m_matches[i] = token;
        }
        haveMatch = true;
      }
      // matchComplete ends up true only when every slot holds a token, whether it arrived now or
      // earlier.
      matchComplete &= m_matches[i] != null;
    }

    // If this matched in phase and had all search operands in the current
    // subtree succeed against this word, then our match has succeeded and we
    // chain the relavent search operands together.
    if (haveMatch && matchComplete) token = chain();
    else token = null;

    return token;
  }

  /**
   * Returns one extra combination for each queued token, or null when the queue is empty. Callers
   * repeat until they get null.
   */
  public final FTMatchToken subsequentMatch(final FTMatchSet set)
      throws TLException {
    FTMatchToken token = null;

    while (token == null && m_additionalMatches.size() > 0) {
      // If we find another token that needs to be added...
      final FTMatchToken replacementMatch = (FTMatchToken)
                                            m_additionalMatches.removeFirst();
      final int replacementAtom = replacementMatch.getAtom();
      boolean replaced = false;

      // Look through the matches array to determine if the current search
      // operand is a potentially useful match...
      for (int i = 0; i < m_matches.length; i++) {
        final int matchAtom = m_matches[i].getAtom();
        // The token replaces the first slot with the same atom, or the first slot whose atom is
        // -1. Any token with no such slot is dropped from the queue and released.
        if (replacementAtom == matchAtom || matchAtom == -1) {
          // This is useful, so replace it...
          release(set, m_matches[i]);
          // Prove that this element to be assigned don't already be in the
          // list.
          assert i == 0 || m_matches[i - 1] != replacementMatch;
          assert i + 1 == m_matches.length ||
                 m_matches[i + 1] != replacementMatch;
          m_matches[i] = replacementMatch;
          replaced = true;
          break;
        }
      }

      // And return the start node of the match chain.
      if (replaced) token = chain();
      else release(set, replacementMatch);
    }

    return token;
  }

  public final void encode(final UnsyncStringBuffer buffer) {
    // Encode each operand in aggregate base classes.
    super.encode(buffer);

    // Generate the opcode for this search operand.
    FTOperandFactory.encodeFTAnd(buffer, m_operands.length);
  }

  public final boolean checkNegativeMatches() {
    boolean negativeResult = false;

    for (int i = 0; !negativeResult && i < m_operands.length; i++)
      negativeResult = m_operands[i].checkNegativeMatches();

    return negativeResult;
  }

  private final void release(final FTMatchSet set, final FTMatchToken token) {
    token.unlock();
    // A token goes back to the set only when its last lock is removed.
    if (!token.isLocked()) set.releaseToken(token);
  }

  private final FTMatchToken chain() {
    final FTMatchToken startToken = m_matches[0];

    // Chains this operand built earlier on startToken are broken before the current slots are
    // linked in order.
    startToken.breakChains(this);

    for (int i = 1; i < m_matches.length; i++)
      startToken.chainNext(m_matches[i], this);

    return startToken;
  }

  /**
   * Both arrays are replaced without copying and m_additionalMatches is not touched, so this fits
   * only before any operands or matches are set.
   */
  protected final void resize(final int s) {
    if (s > m_matches.length) {
      m_operands = new FTOperand[s];
      m_matches = new FTMatchToken[s];
    }
  }

  // Currently used matches by all operands.
  private FTMatchToken[] m_matches;
  // Unused additional matches that might possibly use used to form other
  // matches.
  private final LinkedList m_additionalMatches;
  // When all operands are used (i.e., each position in the matches array is
  // not null), then a new match can consume what stored in the additional
  // match list.  However, if less than the number of operands are used, then
  // we must add to the additional matches instead.  The following is the count
  // of used operands.
  private int m_matchCount;

  static Class loadClass(String name) {
    try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  static Class andClass;
}
