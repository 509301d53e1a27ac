/*
 * Builds an any-of disjunction from values bound at run time, each non-empty value becoming one
 * phrase operand that can match on its own. bind collects phrases in a working list for the bind
 * index and update copies them into m_operands, so a round of binds ends with update, which also
 * empties the list.
 */
package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.TextOptions;
import com.drabenix.xquery.fulltext.WordIterator;
import com.drabenix.xquery.fulltext.io.CachedWordIterator;
import com.drabenix.xquery.fulltext.io.StaticTextIterator;

import java.util.ArrayList;
import java.util.List;

public class FTDynamicAny extends FTOr {

  private final int m_atom;
  private final QueryRuntime m_queryRuntime;
  private final int m_bindIndex;
  private final List m_workingList;
  private final FTComparator m_ftComparator;

  public FTDynamicAny(int atom, QueryRuntime queryRuntime, int index,
                      FTComparator ftComparator) {
    super(0);

    m_atom = atom;
    m_queryRuntime = queryRuntime;
    m_bindIndex = index;
    m_workingList = new ArrayList();
    m_ftComparator = ftComparator;
  }

  /**
   * @see com.drabenix.xquery.fulltext.operand.FTOperand#bind(int, com.drabenix.xml.types.TypedValue)
   */
  public boolean bind(int position, TypedValue value)
  throws TLException {
    boolean result = false;
    if (position == m_bindIndex) {
      // An empty value adds nothing, yet the position still reports as bound; the list size before
      // adding fills bits 16 and up of the new atom index.
      if (!value.isEmpty()) {
        WordIterator wordIterator = new StaticTextIterator(value.copyValue(true));
        wordIterator = new CachedWordIterator(wordIterator);
        wordIterator.initialize(m_queryRuntime, TextOptions.DEFAULT,
            m_ftComparator.getLanguage());
        m_workingList.add(new FTMatchPhraseDynamic(
            m_atom | m_workingList.size() << 16,
            wordIterator, m_ftComparator));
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
    // Reallocating only on a length change keeps m_operands exactly the list's size, so toArray
    // fills it in place rather than returning a new array.
    if ( m_operands.length!=m_workingList.size() )
      m_operands = new FTOperand[m_workingList.size()];

    m_workingList.toArray(m_operands);
    m_workingList.clear();
  }
}
