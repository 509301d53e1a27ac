package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;

/**
 * Adds sentence-level skipping on top of word iteration.
 */
public interface SentenceIterator extends WordIterator {

  // BINDING ====================================================================

  /**
   * Shifts to the first word of next sentence.
   * @throws TLException
   */
  boolean nextSentence()
      throws TLException;
  
}
