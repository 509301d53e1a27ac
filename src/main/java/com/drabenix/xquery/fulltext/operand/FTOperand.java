package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.fulltext.FTMatchSet;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.Word;

public interface FTOperand
{
   /**
    * Reset operand evaluation.
    * @param ftMatchSet  Set of tokens
    */
   void reset(FTMatchSet ftMatchSet) throws TLException;

   /**
    * This method matches a word against the internal rules that comprise
    * this fts operand.
    * @param paragraphIndex  Paragraph in which word occurs.
    * @param sentenceIndex  Sentence in which word occurs.
    * @param wordIndex  Index of the word.
    * @param word  The normalized Word object.
    * @return A match token if the word satisfies the matching criteria
    *   for this operand, else null.
    */
   FTMatchToken matchWord(FTMatchSet ftMatchSet, int paragraphIndex,
                          int sentenceIndex, int wordIndex, Word word)
      throws TLException;

   /**
    * Gets the next match for the most recently matched word, if one exists.
    */
   FTMatchToken subsequentMatch(FTMatchSet ftMatchSet) throws TLException;

   /**
    * This method checks if there are lagging run-states (ie, matches of
    * a non-specific length) that need to be closed out _before_ moving
    * onto a subsequent window iteration.
    */
   boolean isMatchInProgress();

   /**
    * Tells whether this operand produces negative matches that superior
    * ftcontains expressions need to check.
    */
   boolean checkNegativeMatches();

   /**
    * Encode the ftcontains expression into the unsyncStringBuffer in postfix form.
    */
   void encode(UnsyncStringBuffer unsyncStringBuffer);

   /**
    * Test arguments for equality.
    */
   boolean equals(FTOperand ftOperand);

   /**
    * Binds a value to the variable at the given index.
    * @return true if this operand took the binding.
    */
   boolean bind(int index, TypedValue typedValue) throws TLException;

   /**
    * Updates the fts operand after some of its internal state
    * has been changed.
    */
   void update();
}
