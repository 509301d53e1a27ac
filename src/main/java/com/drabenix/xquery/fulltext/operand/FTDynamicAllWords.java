/*
 * Builds an all-of conjunction from the words of values bound at run time, one word operand per
 * word. One StaticTextIterator, set up once with default options and the comparator's language,
 * splits every bound value; bind collects the word operands, and update moves them into the
 * inherited operand array and clears the list for the next round.
 */
package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.TextOptions;
import com.drabenix.xquery.fulltext.io.StaticTextIterator;

import java.util.ArrayList;
import java.util.List;

public class FTDynamicAllWords extends FTAnd {

  private final int m_atom;
  private final QueryRuntime m_queryRuntime;
  private final int m_bindIndex;
  private final List m_workingList;
  private final FTComparator m_ftComparator;
  private final StaticTextIterator m_staticTextIterator;

  public FTDynamicAllWords(int atom, QueryRuntime queryRuntime, int index,
                      FTComparator ftComparator) {
    super(0);

    m_atom = atom;
    m_queryRuntime = queryRuntime;
    m_bindIndex = index;
    m_workingList = new ArrayList();
    m_ftComparator = ftComparator;
    m_staticTextIterator = new StaticTextIterator();
    m_staticTextIterator.initialize(m_queryRuntime, TextOptions.DEFAULT,
        m_ftComparator.getLanguage());
  }

  public boolean bind(int position, TypedValue value)
  throws TLException {
    boolean result = false;
    if (position == m_bindIndex) {
      if (!value.isEmpty()) {
        m_staticTextIterator.bind(value);
        // next(null) yields words until the value is used up; each becomes an FTMatchWord whose
        // index joins m_atom with its list position shifted left by 16, as in 3 | 1 << 16 = 65539
        // for the second word.
        CharArrayReference word = m_staticTextIterator.next(null);
        while (word != null) {
          m_workingList.add(new FTMatchWord(
              m_atom | m_workingList.size() << 16,
              word, m_ftComparator));

          word = m_staticTextIterator.next(null);
        }
      }
      // Empty values still count as bound.
      result = true;
    }
    return result;
  }

  /**
   * This method should be called when this operand is completly
   * binded and any arrays or lists should be made static.
   */
  public void update() {
    resize(m_workingList.size());
    m_workingList.toArray(m_operands);
    m_workingList.clear();
  }
}
