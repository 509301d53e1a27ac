package com.drabenix.xquery.compile.fulltext.matchoptions;

import com.drabenix.xquery.compile.fulltext.FTMatchOptions;

/**
 * Represents an Fulltext Match option for stemming handling  
 */
public class FTStemOption extends FTMatchOptions.FTMatchOption {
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
	    * </style>Description<p>Represents the following instances for stemming handling : 
	    * <ul> 
	    * <li>Without stemming : FTStemOption.WITHOUT_STEMMING</li> 
	    * <li>With stemming : FTStemOption.WITH_STEMMING</li> 
	    * </ul>
	    * <hr>
	    * 
	      */   
	  private final boolean m_withStemming; 
	  
	  /**
	   * These are the only two instances, because the constructor below is private.
	   */
	  public static final FTStemOption WITH_STEMMING = new FTStemOption(true);
	  public static final FTStemOption WITHOUT_STEMMING = new FTStemOption(false);
	  
	  private FTStemOption(boolean withStemming) {
	      m_withStemming = withStemming;
	  }
	   
	  /**
	   * Updates FTMatchOptions with current selected option.
	   * 
	   * @param ftMatchOptions
	   *          Current instance of FTMatchOptions.
	   */
	  public final void update(FTMatchOptions ftMatchOptions) {
	    // Each branch sets the stemming state explicitly in both directions, so applying
	    // WITHOUT_STEMMING after WITH_STEMMING turns stemming off again.
	    if (m_withStemming) {
	      // enable stemming                                   
	      ftMatchOptions.enableStemming();      
	    } else {
	      //disable stemming
	      ftMatchOptions.disableStemming(); 
	    }
	  }
}
