package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;

/**
 * Adds paragraph-level skipping on top of sentence iteration.
 */
public interface ParagraphIterator extends SentenceIterator {

  // BINDING ====================================================================

  /**
   * Shifts to the first word of next paragraph.
   * @throws TLException
   */
  boolean nextParagraph()
      throws TLException;

}
