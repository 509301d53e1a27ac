package com.drabenix.xquery.fulltext;

import com.drabenix.util.CharArrayReference;

/**
 * Implementations either update a Word in place or return a stem for a bare fragment.
 */
public interface FTStemmer {

  /**
   * Stems the specified word and updates it with the result.
   * @param comparator FTComparator to be used to compare words.
   * @param result Word to be stemmed and updated.
   */
  void stem(final FTComparator comparator, final Word result);

  /**
   * Stems the specified word fragment.
   * @param comparator FTComparator to be used to compare words.
   * @param wordFragment CharArrayReference to be stemmed.
   */
  CharArrayReference stem(final FTComparator comparator, final CharArrayReference wordFragment);

}
