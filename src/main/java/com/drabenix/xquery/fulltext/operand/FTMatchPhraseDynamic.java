package com.drabenix.xquery.fulltext.operand;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.WordIterator;

/**
 * A phrase whose words come from a runtime binding, so it is never encoded.
 */
public class FTMatchPhraseDynamic extends FTMatchPhrase {

  /**
   * @param index the atom index
   * @param phrase not null
   * @param ftComparator not null
   */
  public FTMatchPhraseDynamic(int index,
                              WordIterator phrase,
                              FTComparator ftComparator) {
    super(index, phrase, ftComparator);
  }

  /**
   * Used by the query engine to write this FTWords pattern
   * into a compiler source file.
   *
   * @param appender
   */
  public final void encode(UnsyncStringBuffer appender) {
  }
}
