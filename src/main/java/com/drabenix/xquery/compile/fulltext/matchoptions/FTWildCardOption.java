package com.drabenix.xquery.compile.fulltext.matchoptions;

import com.drabenix.xquery.compile.fulltext.FTMatchOptions;

/**
 * </style>Description<p>Represents an fulltext match option for wildcard handling 
 *  
 */
public class FTWildCardOption extends FTMatchOptions.FTMatchOption {

  /**
   * <style type="text/css">
   *   strong, em { color : black }
   *   font.cmd { color : black; font-family : courier }
   *   pre.code {
   *     color       : black;
   *     margin      : 1em 1em 1em 1em;
   *     background  : #f0f0f0; 
   *     padding     : 0.5em;
   *   }
   *   p.blocks {
   *     color       : black;
   *     margin-top  : 0.5em;
   *     margin-left : 1em; 
   *     padding     : 0.5em;
   *   }
   * </style>Description<p>Represents the following instances for wildcard option : 
   * <ul> 
   * <li>Without wildcards : FTWildCardOption.WITHOUT_WILDCARDS</li> 
   * <li>With wildcards :    FTWildCardOption.WITH_WILDCARDS</li> 
   * </ul>
   * <hr>
   * 
     */
  public static final FTWildCardOption WITH_WILDCARDS    = new FTWildCardOption(true);
  /**
   * These are the only two instances, because the constructor is private.
   */
  public static final FTWildCardOption WITHOUT_WILDCARDS = new FTWildCardOption(false);

  private final boolean m_withWildcards; 
  
  private FTWildCardOption(boolean withWildcards) {
	  m_withWildcards = withWildcards;
  }
  
  public final void update(FTMatchOptions ftMatchOptions) {
    ftMatchOptions.setWildcards(m_withWildcards);
  }
} // end of class
