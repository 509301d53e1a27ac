/*
 * Builds an any-of disjunction from the words of values bound at run time, so a text matches when
 * any single word appears. A shared StaticTextIterator, initialized once in the constructor,
 * splits each bound value; bind gathers one word operand per word, and update moves them into
 * m_operands and clears the working list.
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

public class FTDynamicAnyWord extends FTOr {

  private final int m_atom;
  private final QueryRuntime m_queryRuntime;
  private final int m_bindIndex;
  private final List m_workingList;
  private final FTComparator m_ftComparator;
  private final StaticTextIterator m_staticTextIterator;

  public FTDynamicAnyWord(int atom, QueryRuntime queryRuntime, int index,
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

  /**
   * @see com.drabenix.xquery.fulltext.operand.FTOperand#bind(int, com.drabenix.xml.types.TypedValue)
   */
  public boolean bind(int position, TypedValue value)
  throws TLException {
    boolean result = false;
    if (position == m_bindIndex) {
      if (!value.isEmpty()) {
        // Words of several values bound before update accumulate, their list positions continuing
        // across values, e.g. after two two-word values the fourth word gets atom index m_atom | 3
        // << 16.
        m_staticTextIterator.bind(value);
        CharArrayReference word = m_staticTextIterator.next(null);
        while (word != null) {
          m_workingList.add(new FTMatchWord(m_atom | m_workingList.size() << 16,
              word, m_ftComparator));

          word = m_staticTextIterator.next(null);
        }
      }
      result = true;
    }
    return result;
  }

  /**
   * This method should be called when this operand is completly
   * binded and any arrays or lists should be made static.
   */
  public void update() {
    // The array is replaced only when its length differs, since toArray writes in place only into
    // an array that fits.
    if ( m_operands.length!=m_workingList.size() )
      m_operands = new FTOperand[m_workingList.size()];

    m_workingList.toArray(m_operands);
    m_workingList.clear();
  }
}
