package com.drabenix.xquery.fulltext;

import com.drabenix.util.Stack;

/**
 * A per-instance collection of match tokens, a specialized stack that also indicates whether this is the initial usage.
 */
public final class FTMatchSet
{
  /**
   * Updated as this instance is used.
   */
  private int m_usageCount;

  /**
   * The stack of available match tokens.
   */
  private final Stack m_stack;

  /**
   * Constructor.
   */
  public FTMatchSet()
  {
    m_stack = new Stack();
  }

  /**
   * Creates a new match token or returns an existing one if the available stack is not empty.
   */
  public final FTMatchToken newToken()
  {
    FTMatchToken result;

    if (m_stack.isEmpty()) {
      result = new FTMatchToken();
    }
    else {
      result = (FTMatchToken) m_stack.pop();
    }

    // Pooled tokens must have had every lock released before they were returned to the stack.
    assert !result.isLocked() : "FTMatchSet::newToken(): new token should not be locked.";

    return result;
  }

  /**
   * Releases a token when no longer in use.
   */
  public final void releaseToken(FTMatchToken ftMatchToken)
  {
    assert ftMatchToken != null : "FTMatchSet::releaseToken(): ftMatchToken is null.";
    assert !ftMatchToken.isLocked() : "FTMatchSet::releaseToken(): release all locks before releasing to set.";
    // Catches double release, which would hand the same token to two users from newToken(); the
    // linear scan runs only with assertions enabled.
    assert !contains(ftMatchToken) : "FTMatchSet::releaseToken(): token already released.";

    m_stack.push(ftMatchToken);
  }

  /**
   * Increases the internal usage counter.
   */
  public final void bumpUsageCount()
  {
    m_usageCount++;
  }

  /**
   * Indicates whether this is the initial usage.
   */
  public final boolean isInitialUsage()
  {
    // True until bumpUsageCount() is first called after construction or reset(); FTContains uses
    // it to choose EMPTY over FALSE for empty text.
    return (m_usageCount < 1);
  }

  /**
   * Clears the usage counter which is actually what indicates whether or not this is the initial usage. The usage
   * counter is incremented with each subsequent usage.
   */
  public final void reset()
  {
    m_usageCount = 0;
  }

  /**
   * Tests whether the specified token is in the match set.
   *
   * @param ftMatchToken Item to test.
   *
   * @return true if item is available.
   */
  public final boolean contains(FTMatchToken ftMatchToken)
  {
    int index;
    int count;
    boolean result;

    count = m_stack.getSize();
    index = 0;
    result = false;

    while (!result && index < count) {
      if (m_stack.peek(index) == ftMatchToken) {
        result = true;
      }

      index++;
    }

    return result;
  }

  /**
   * class$ utility.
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
   * <code>Class</code> for <code>com.drabenix.xquery.fulltext.FTMatchSet</code>
   */
  static Class class$com$rdta$xquery$fulltext$FTMatchSet;
}
