package com.drabenix.xquery.fulltext;

/**
 * A single token of a matching search operation.
 */
public class FTMatchToken implements Comparable
{
  /**
   * The number of "references" to this object at any given time.
   */
  private int m_lockCount;

  /**
   * Indicates whether this is a word exclusion token, as opposed to a match token.
   */
  private boolean m_isWordExclusion;

  /**
   * The index of the operand in the relationship tree that was matched.
   */
  private int m_atom;

  /**
   * The word index at which the match was recorded.
   */
  private int m_wordIndex;

  /**
   * The sentence index at which the match was recorded.
   */
  private int m_sentenceIndex;

  /**
   * The paragraph index at which the match was recorded.
   */
  private int m_paragraphIndex;

  /**
   * The length of the phrase that was matched if this is for a match phrases, otherwise default of one.
   */
  private int m_phraseLength;

  /**
   * The number of sentence breaks in this match.
   */
  private int m_sentenceSpan;

  /**
   * A single pointer that links together all simultaneous specific matches.
   */
  private FTMatchToken m_next;

  /**
   * The Object that created the chain link from this token.
   */
  private Object m_chainCreator;

  /**
   * Standard <code>compareTo</code> method for comparable objects, ordering by word index.
   */
  public final int compareTo(Object other)
  {
    int result;
    int otherWordIndex;

    otherWordIndex = ((FTMatchToken) other).m_wordIndex;

    // Orders by word index ascending; tokens at the same word compare equal whatever their atom or
    // sentence.
    if (otherWordIndex < m_wordIndex) {
      result = 1;
    }
    else if (otherWordIndex > m_wordIndex) {
      result = -1;
    }
    else {
      result = 0;
    }

    return result;
  }

  /**
   * Tests whether this is a word excluding token as set by markAsWordExclusion()
   *
   * @return true if this is an exclusion token.
   */
  public final boolean isWordExclusion()
  {
    return m_isWordExclusion;
  }

  /**
   * Tests this object or any other in its chain for the isWordExclusion() characteristic.
   *
   * @return true if any token in chain is for an exclusion.
   */
  public final boolean isAnyWordExclusion()
  {
    // Recursive walk of the chain; depends on the chain being acyclic, which verifyChain()
    // asserts.
    return m_isWordExclusion || (m_next != null && m_next.isAnyWordExclusion());
  }

  /**
   * Marks this token as a word exclusion.
   */
  public final void markAsWordExclusion()
  {
    m_isWordExclusion = true;
  }

  /**
   * Returns the operand index of the atom that generated this match.
   *
   * @return Operand index.
   */
  public final int getAtom()
  {
    return m_atom;
  }

  /**
   * Returns the word index.
   *
   * @return Word index.
   */
  public final int getWord()
  {
    return m_wordIndex;
  }

  /**
   * Returns the sentence index.
   *
   * @return Sentence index.
   */
  public final int getSentence()
  {
    return m_sentenceIndex;
  }

  /**
   * Returns the paragraph index.
   *
   * @return Paragraph index.
   */
  public final int getParagraph()
  {
    return m_paragraphIndex;
  }

  /**
   * Returns the number of matched words in the phrase.
   *
   * @return Length of matched phrase.
   */
  public final int getPhraseLength()
  {
    return m_phraseLength;
  }

  /**
   * Updates the record to a new location and indices with a phrase length of one and no sentence span. Existing state
   * is destroyed.
   * 
   * @param atom The index of the operand in the query.
   * @param paragraphIndex The paragraph index.
   * @param sentenceIndex The sentence index.
   * @param wordIndex The word index.
   */
  public final void update(int atom, int paragraphIndex, int sentenceIndex, int wordIndex)
  {
    update(atom, paragraphIndex, sentenceIndex, wordIndex, 1, 0);
  }

  /**
   * Updates the record to a new location and indices. Existing state is destroyed.
   * 
   * @param atom The index of the operand in the query.
   * @param paragraph The paragraph index.
   * @param sentence The sentence index.
   * @param word The word index.
   * @param phraseLength The length of this phrase match.
   * @param sentenceSpan The number of sentence breaks this match overlaps.
   */
  public final void update(int atom, int paragraph, int sentence, int word, int phraseLength, int sentenceSpan)
  {
    m_atom = atom;
    m_paragraphIndex = paragraph;
    m_sentenceIndex = sentence;
    m_wordIndex = word;
    m_phraseLength = phraseLength;
    // Clearing the exclusion flag and the chain is what makes recycled tokens from FTMatchSet
    // behave as fresh ones.
    m_isWordExclusion = false;

    m_next = null;
    m_chainCreator = null;

    m_sentenceSpan = sentenceSpan;
  }

  /**
   * Returns the next match token in the chain, if any.
   *
   * @return Next token or null.
   */
  public final FTMatchToken next()
  {
    return m_next;
  }

  /**
   * Chains a token to this one as next. If this object already has a next object then it is asked to chain to its next
   * object, unless that next object is the token itself.
   * 
   * @param next Specific matching item.
   * @param chainCreator Object that creates the link.
   */
  public final void chainNext(FTMatchToken next, Object chainCreator)
  {
    assert next != this : "FTMatchToken::chainNext(): cannot chain to self.";
    assert verifyChain();

    // Appends at the tail; a token already directly next is not chained twice, which would create
    // a cycle.
    if (m_next != null) {
      if (m_next != next) {
        m_next.chainNext(next, chainCreator);
      }
    }
    else {
      m_next = next;
      // The creator is recorded on the link's owner, so breakChains() can later cut only links
      // this object made.
      m_chainCreator = chainCreator;
    }

    assert verifyChain();
  }

  /**
   * Locks the token for as long as the caller needs it.
   */
  public final void lock()
  {
    m_lockCount++;
  }

  /**
   * Unlocks the token. Calls to this method must compensate for all calls to the lock() method.
   */
  public final void unlock()
  {
    m_lockCount--;
  }

  /**
   * Tests whether this node has been locked.
   *
   * @return true if this is in use.
   */
  public final boolean isLocked()
  {
    return m_lockCount > 0;
  }

  /**
   * Tests whether this node has been locked more than once.
   *
   * @return true if the token is being shared.
   */
  public final boolean isShared()
  {
    return m_lockCount > 1;
  }

  /**
   * Tests whether match interval crosses sentence boundaries.
   *
   * @return true if this object represents a match with more than one sentence.
   */
  public final boolean spansMultipleSentences()
  {
    return m_sentenceSpan > 0;
  }

  /**
   * Verify integrity of the chain.
   *
   * @return true if this chain is not circular. An empty chain shows true.
   */
  public final boolean verifyChain()
  {
    FTMatchToken token;
    boolean result;

    if (m_next == null) {
      result = true;
    }
    else {

      // check for circular reference
      result = true;
      token = m_next;

      while (token != null) {
        if (token == this) {
          result = false;

          break;
        }

        token = token.m_next;
      }
    }

    return result;
  }

  /**
   * Breaks the chain for all nodes starting at this one that were created by the specified object.
   *
   * @param chainCreator Creator of items to detach from this and its children, if any; null detaches all.
   */
  public final void breakChains(Object chainCreator)
  {
    FTMatchToken previous;
    FTMatchToken token;

    token = m_next;
    previous = this;

    while (token != null) {
      // A link is cut on the token holding it; once cut, the walk still continues through the
      // saved reference so later links by the same creator are also cut.
      if (previous.m_chainCreator == chainCreator || chainCreator == null) {
        previous.m_next = null;
      }

      previous = token;
      token = token.m_next;
    }
  }

  /**
   * Returns number of match tokens in this chain.
   *
   * @return Match instances.
   */
  public final int count()
  {
    FTMatchToken token;
    int result;

    // Counts this token plus every chained successor, so a lone token gives 1.
    result = 1;
    token = m_next;

    while (token != null) {
      result++;
      token = token.m_next;
    }

    return result;
  }

  /**
   * class$ utility
   */
  static Class class$(String className)
  {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException exception) {
      throw new NoClassDefFoundError(exception.getMessage());
    }
  }

  /**
   * <code>Class</code> for <code>com.drabenix.xquery.fulltext.FTMatchToken</code>
   */
  static Class class$com$rdta$xquery$fulltext$FTMatchToken;
}
