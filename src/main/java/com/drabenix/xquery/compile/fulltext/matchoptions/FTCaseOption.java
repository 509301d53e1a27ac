package com.drabenix.xquery.compile.fulltext.matchoptions;

import com.drabenix.xquery.compile.fulltext.FTMatchOptions;

/**
 * Represents an Fulltext Match option for case handling  
 */
public final class FTCaseOption extends FTMatchOptions.FTMatchOption {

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
    * </style>Description<p>Represents the following case handling options : 
    * <ul> 
    * <li>Case sensitive : FTCaseOption.CASE_SENSITIVE</li> 
    * <li>Case insensitive : FTCaseOption.CASE_INSENSITIVE</li>
    * <li>Lower case : FTCaseOption.LOWER_CASE</li>
    * <li>Upper case : FTCaseOption.UPPER_CASE</li>
    * </ul>
    * <hr>
    * 
      */
   public static final FTCaseOption CASE_SENSITIVE   = new FTCaseOption(FTMatchOptions.CASE_SENSITIVE);
   /**
    * Each constant passes a distinct power of two (1, 2, 4, 8), so the values never overlap. Any
    * new case option needs a value that is not already used.
    */
   public static final FTCaseOption CASE_INSENSITIVE = new FTCaseOption(FTMatchOptions.CASE_INSENSITIVE);
   public static final FTCaseOption LOWER_CASE       = new FTCaseOption(FTMatchOptions.LOWER_CASE);
   public static final FTCaseOption UPPER_CASE       = new FTCaseOption(FTMatchOptions.UPPER_CASE);
  
   /**
    * This is the value handed to setCaseOption. It is fixed per instance, so the four shared
    * constants cannot be altered.
    */
   private final int m_case;
   
   /**
    * The constructor is private, so the four constants above are the only instances and can be
    * compared by identity.
    */
   private FTCaseOption(int caseValue) {
     m_case = caseValue;  
   }
   	
   /**
    * Updates FTMatchOptions with current selected option. 
    * 
    * @param ftMatchOptions
    *          Current instance of FTMatchOptions.
    */
   public final void update(FTMatchOptions ftMatchOptions) {
     // This overwrites whatever case option was set before, so when several case options are
     // applied, the last one wins.
     ftMatchOptions.setCaseOption(m_case);
   }
  
} // end of class
