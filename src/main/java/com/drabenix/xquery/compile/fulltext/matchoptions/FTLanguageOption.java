package com.drabenix.xquery.compile.fulltext.matchoptions;

import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.fulltext.FTMatchOptions;

/**
 * Represents an Fulltext Match option for language handling  
 */
public class FTLanguageOption extends FTMatchOptions.FTMatchOption {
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
   * </style>Description<p>Represents language option  
   * 
   */	
  private final Sequence m_language;
	
  /**
   * Unlike the other options, this one is publicly constructible because each query supplies its
   * own language sequence. The sequence is stored as given.
   */
  public FTLanguageOption(Sequence language) {
      m_language = language;
  }
	   
  /**
   *Updates FTMatchOptions with current selected option. 
   * 
   *@param ftMatchOptions
   *          current instance of FTMatchOptions.
   */
   public final void update(FTMatchOptions ftMatchOptions) {
     // The stored sequence reference is handed over as is, so a null language is passed on
     // unchanged.
     ftMatchOptions.setLanguage(m_language);
   }
} // end of class
