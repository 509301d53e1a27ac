package com.drabenix.xquery.compile.fulltext.matchoptions;

import com.drabenix.xquery.compile.fulltext.FTMatchOptions;

/**
 * Instances of this option carry no state.
 */
public class FTThesaurusOption extends FTMatchOptions.FTMatchOption {
	 /*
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
    * </style>Description<p>Represents an thesaurus option 
    * 
    * 
      */
   public FTThesaurusOption() {  
   }
 	   
   
   
   /**
    * The body is empty, so applying this option leaves the match options unchanged.
    */
   public final void update(FTMatchOptions ftMatchOptions) {
   }
} // end of class
