package com.drabenix.xquery.language;

/* Holds the internal representation of a symbol on the parser stack. */

public class Symbol {

  /**
   * Numeric id of this grammar symbol in the parser tables.
   */
  public int symbol;
  public int parseState;
  public Object value;
  public int left;
  public int right;
  public boolean usedByParser;
  
  public Symbol(int id, int l, int r, Object o)
  {
    symbol = id; left = l; right = r; value = o;
  }

  /**
   * m_left and m_right are stored alongside left and right and are not used by any other
   * constructor.
   */
  public Symbol(int id, int l, int r, Object o, int m_left, int m_right)
  {
	 this(id, l, r, o);
	 this.m_left=m_left;
	 this.m_right=m_right;
  }
  
  public int m_left, m_right;
 
  public Symbol(int id, Object o)
    {this(id, -1, -1, o);}
 
  /**
   * Used for parser-stack entries that carry a state and no value or positions.
   */
  public Symbol(int id, int state) {symbol = id; parseState = state; }
  /** Creates a symbol without a value.
      @param index token identifier
      @param beginLine left position of the token
      @param beginColumn right position of the token
  */
  public Symbol(int index, int beginLine, int beginColumn) {
    this(index, beginLine, beginColumn, null);
  }

}
