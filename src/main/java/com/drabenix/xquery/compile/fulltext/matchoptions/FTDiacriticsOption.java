package com.drabenix.xquery.compile.fulltext.matchoptions;

import com.drabenix.xquery.compile.fulltext.FTMatchOptions;

/**
 * Represents an Fulltext Match option for DiacriticsOption handling  
 */
public final class FTDiacriticsOption extends FTMatchOptions.FTMatchOption {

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
   * </style>Description<p>Represents the following match option for diacritics handling : 
   * <ul> 
   * <li>diacritics sensitive : FTDiacriticsOption.DIACRITICS_SENSITIVE</li> 
   * <li>diacritics insensitive : FTDiacriticsOption.DIACRITICS_INSENSITIVE</li>
   * <li>with diacritics : FTDiacriticsOption.WITH_DIACRITICS</li>
   * <li>Without diacritics: FTDiacriticsOption.WITHOUT_DIACRITICS</li>
   * </ul>
   * <hr>
   * 
     */
  public static final FTDiacriticsOption WITH_DIACRITICS    = new FTDiacriticsOption(FTMatchOptions.WITH_DIACRITICS);
  /**
   * The values 16, 32, 64 and 128 continue the power-of-two series after the case values, so the
   * two kinds of options do not share a number.
   */
  public static final FTDiacriticsOption WITHOUT_DIACRITICS = new FTDiacriticsOption(FTMatchOptions.WITHOUT_DIACRITICS);
  public static final FTDiacriticsOption DIACRITICS_INSENSITIVE = new FTDiacriticsOption(FTMatchOptions.DIACRITICS_INSENSITIVE);
  public static final FTDiacriticsOption DIACRITICS_SENSITIVE    = new FTDiacriticsOption(FTMatchOptions.DIACRITICS_SENSITIVE);
 
  /**
   * This is passed unchanged to setDiacriticsOption. It is fixed at construction.
   */
  private final int m_diacritics;
  
  /**
   * The constructor is private, so only the four diacritics constants exist.
   */
  private FTDiacriticsOption(int diacritics) {
    m_diacritics = diacritics; 
  }
  	
  /**
   * Updates FTMatchOptions with current selected option. 
   * 
   * @param ftMatchOptions
   *          current instance of FTMatchOptions.
   */
  public final void update(FTMatchOptions ftMatchOptions) {
    // This replaces any earlier diacritics setting, so the last option applied wins.
    ftMatchOptions.setDiacriticsOption(m_diacritics);
  }
  
} // end of class
