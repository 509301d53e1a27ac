package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.fulltext.FTCollator;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.FTMatchSet;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.Word;
import com.drabenix.xquery.fulltext.collation.DynamicCollator;

/**
 * Common base class for all leaf Full Text operands, which are the
 * match classes forming the basis of the tree structure.
 */

abstract class FTBaseMatch implements FTOperand {
  protected FTBaseMatch(final int index, final FTComparator comparator) {
    m_index = index;
    m_ftComparator = comparator;
    m_isWithStemming = m_ftComparator.getStemmer() != null;
  }

  /**
   * The single token is reused between searches unless it was shared into a result chain, in which
   * case a fresh one is taken.
   */
  public void reset(final FTMatchSet set) throws TLException {
    // If we haven't yet allocated a match token...
    if (m_ftMatchToken == null) {
      // Create a token for the state of this search operand.
      m_ftMatchToken = set.newToken();
      m_ftMatchToken.lock();
    // Otherwise, replace our token if it is currently shared.
    } else if (m_ftMatchToken.isShared()) {
      m_ftMatchToken.unlock();
      m_ftMatchToken = set.newToken();
      m_ftMatchToken.lock();
    }
  }

  public final FTMatchToken subsequentMatch(final FTMatchSet set)
      throws TLException { return null; }

  public boolean equals(final FTOperand aOperand) {
    return getClass() == aOperand.getClass() &&
           m_index == ((FTBaseMatch) aOperand).m_index &&
           m_ftComparator.equals(((FTBaseMatch) aOperand).m_ftComparator);
  }

  public boolean bind(final int slot, final TypedValue value) throws TLException {
    final FTCollator collator = m_ftComparator.getCollator();

    // Only a dynamic collator takes bound values; any other collator reports false.
    return collator.isDynamic() && ((DynamicCollator) collator).bind(slot, value);
  }

  public void update() {
    // This method intentionally left blank.
  }

  public final boolean checkNegativeMatches() {
    return false;
  }

  /**
   * If the previous result still shares the token, it is handed over to that result and a new
   * token is taken, so the result already returned is not changed.
   */
  protected final FTMatchToken getToken(final FTMatchSet set) {
    // If our match token is currently shared...
    if (m_ftMatchToken.isShared()) {
      // Create a new one, and un-register the token we were using.
      m_ftMatchToken.unlock();
      m_ftMatchToken = set.newToken();
      assert !set.contains(m_ftMatchToken);
      m_ftMatchToken.lock();
    }

    return m_ftMatchToken;
  }

  protected final boolean equals(final Word subject, final Word key) {
    // With wildcards the key is a pattern; stemming compares the stemmed forms, otherwise only
    // the basis forms are compared.
    return m_ftComparator.isWithWildcards()
             ? m_ftComparator.equalsWithWildcards(subject.getBasis(), 0, key.getBasis(), 0)
             : m_isWithStemming ? m_ftComparator.equalsWithStemming(subject, key)
                                : m_ftComparator.equals(subject.getBasis(), key.getBasis());
  }

  protected final Word newWord(final CharArrayReference text) {
    final Word word = new Word(text);

    // The word is stemmed as soon as it is created, so equals can compare stems later.
    if (m_isWithStemming) m_ftComparator.getStemmer().stem(m_ftComparator, word);

    return word;
  }

  // Common members of search operands.
  protected final int m_index;
  protected final FTComparator m_ftComparator;

  // This search operand uses only one token so we pre-allocate it.  Of course,
  // the token must be returned back to the pool if the FTOperand doesn't
  // form a successful match.
  private FTMatchToken m_ftMatchToken;

  // Our results might not be the same if our comparison is with stemming or not,
  // the following flag tells us which is the case.
  private final boolean m_isWithStemming;

  static Class loadClass(String name) {
    try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  static Class baseMatchClass;
}
