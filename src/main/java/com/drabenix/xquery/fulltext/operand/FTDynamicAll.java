/*
 * Builds an all-of conjunction from values bound at run time, each non-empty value becoming one
 * phrase operand. Calls to bind for the bind index collect phrases in a working list, and update
 * moves them into the inherited operand array and empties the list, so each round of binds ends
 * with update.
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

public class FTDynamicAll extends FTAnd {

  private final int m_atom;
  private final QueryRuntime m_queryRuntime;
  private final int m_bindIndex;
  private final List m_workingList;
  private final FTComparator m_ftComparator;

  public FTDynamicAll(int atom, QueryRuntime queryRuntime, int index,
                      FTComparator ftComparator) {
    super(0);

    m_atom = atom;
    m_queryRuntime = queryRuntime;
    m_bindIndex = index;
    m_workingList = new ArrayList();
    m_ftComparator = ftComparator;
  }

  public boolean bind(int position, TypedValue value)
  throws TLException {
    boolean result = false;
    if (position == m_bindIndex) {
      if (!value.isEmpty()) {
        // The value's text is copied, cached and set up with default text options in the
        // comparator's language.
        WordIterator wordIterator = new StaticTextIterator(value.copyValue(true));
        wordIterator = new CachedWordIterator(wordIterator);
        wordIterator.initialize(m_queryRuntime, TextOptions.DEFAULT,
            m_ftComparator.getLanguage());
        // The atom index joins m_atom with the phrase's list position shifted left by 16, e.g.
        // atom 3 and third phrase give 3 | 2 << 16 = 131075.
        m_workingList.add(new FTMatchPhraseDynamic(
            m_atom | m_workingList.size() << 16,
            wordIterator, m_ftComparator));
      }
      // An empty value adds no operand but still counts as bound.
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
