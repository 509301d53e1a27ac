package com.drabenix.xquery.fulltext.operand;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.fulltext.io.WordArrayIterator;

/**
 * A simple fulltext word matcher. The words are in a specific order.
 */
public class FTMatchPhraseStatic extends FTMatchPhrase {

  private final WordArrayIterator m_phrase;

  public FTMatchPhraseStatic(int index, int size,
                             FTComparator ftComparator) {
    super(index, new WordArrayIterator(size), ftComparator);
    m_phrase = (WordArrayIterator) getPhrase();
  }

  /**
   * @param index the atom index
   * @param phrase not null
   * @param ftComparator not null
   */
  public FTMatchPhraseStatic(int index, String[] phrase,
                             FTComparator ftComparator) {
    // The iterator is sized to phrase.length, and the words are then added in order.
    this(index, phrase.length, ftComparator);

    for (int idx = 0; idx < phrase.length; ++idx) {
      m_phrase.add(phrase[idx]);
    }
  }

  /**
   * Used by the query engine to write this FTWords pattern
   * into a compiler source file.
   *
   * @param appender
   */
  public final void encode(UnsyncStringBuffer appender) {
    FTOperandFactory.encodePhraseMatch(appender,
        getWords(), m_ftComparator.getUniqueId());
  }

  /**
   * Adds a word or phrase to this fulltext atomic matching list.
   *
   * @param word not null. Case sensitive words will not be
   *             correctly matched.
   */
  public final void add(String word) {
    // Always true here, because the field is cast from WordArrayIterator in the constructor.
    assert (m_phrase instanceof WordArrayIterator) :
    "FTMatchPhrase::add(): this method should only be used with the " +
    "size-based constructor.";

    m_phrase.add(word);
  }

  /**
   * Used by the query engine to know the internal values of the atoms.
   *
   * @return in phrase
   */
  public final CharArrayReference[] getWords() {
    // Gives the words that encode writes, in phrase order.
    return m_phrase.getWords();
  }
}
