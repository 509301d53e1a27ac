package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.TextOptions;
import com.drabenix.xquery.fulltext.io.StaticTextIterator;

/**
 * A phrase built from the text of every value bound to m_bindIndex, joined together before
 * matching.
 */
public class FTDynamicPhrase extends FTMatchPhrase {

  private final QueryRuntime m_queryRuntime;
  private final int m_bindIndex;
  private final UnsyncStringBuffer m_phrase;
  private final StaticTextIterator m_staticTextIterator;
  private boolean m_isBufferReadyToClear;

  public FTDynamicPhrase(int atom, QueryRuntime queryRuntime, int index,
                         FTComparator ftComparator) {
    super(atom, new StaticTextIterator(), ftComparator);
    m_queryRuntime = queryRuntime;
    m_bindIndex = index;

    m_phrase = new UnsyncStringBuffer();
    m_staticTextIterator = (StaticTextIterator) getPhrase();
    m_staticTextIterator.initialize(m_queryRuntime, TextOptions.DEFAULT,
        m_ftComparator.getLanguage());
  }

  /**
   * Used by the query engine to write this FTWords pattern
   * into a compiler source file.
   *
   * @param appender
   */
  public final void encode(UnsyncStringBuffer appender) {
  }

  public boolean bind(int position, TypedValue value)
  throws TLException {
    boolean result = false;
    if (position == m_bindIndex) {
      if (!value.isEmpty()) {
        // The first bind after update starts a new phrase instead of adding to the one already
        // matched.
        if (m_isBufferReadyToClear) {
          m_phrase.clear();
          m_isBufferReadyToClear = false;
        }
        //-- we need a space for when there is more than one string to bind.
        m_phrase.append((char) 0x20);
        m_phrase.append(value);
      }
      result = true;
    } else {
      result = super.bind(position, value);
    }
    return result;
  }

  /**
   * This method should be called when this operand is completly
   * binded and any arrays or lists should be made static.
   */
  public void update() {
    // The iterator reads the joined phrase only here, so binds done after update have no effect
    // until the next update.
    m_staticTextIterator.bind(m_phrase);
    //-- the next binding starts a new phrase
    m_isBufferReadyToClear = true;
  }
}
