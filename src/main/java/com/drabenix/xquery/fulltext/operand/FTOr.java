package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTMatchSet;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.fulltext.Word;

/**
 * Or: returns the first operand match, then further matches from later operands through
 * subsequentMatch().
 */
public class FTOr extends FTAggregate
{
   /**
    * m_matchIndex is the next operand to try; the position and word are kept so later operands can
    * be asked for the same word.
    */
   private int m_matchIndex,
      m_paragraphIndex, m_sentenceIndex, m_wordIndex;

   private Word m_word;

   /**
    * Per operand, when some operand gives word exclusions: whether it matched and whether a word
    * exclusion disqualified it, so far in the text.
    */
   private boolean[] m_found, m_excluded;
   
   public FTOr(int initialSize)
   {
      super(initialSize);
   }
   
   public FTOr(FTOperand[] ftOperands)
   {
      super(ftOperands);
   }

   public final void reset(FTMatchSet ftMatchSet) throws TLException
   {
      super.reset(ftMatchSet);
      m_matchIndex = 0;
      m_word = null; 
      m_found = new boolean[m_operands.length];
      m_excluded = new boolean[m_operands.length];
   }

   public final FTMatchToken matchWord(FTMatchSet ftMatchSet,
                                       int paragraphIndex, int sentenceIndex,
                                       int wordIndex, Word word)
      throws TLException
   {
      // A negation holds only over the whole text, so each operand is then judged on its own.
      if (checkNegativeMatches())
         return matchEach(ftMatchSet, paragraphIndex, sentenceIndex, wordIndex, word);
      m_matchIndex = 1;
      FTMatchToken ftMatchToken = null;
      // The position and word are stored before any operand is tried, so later operands are
      // always asked for this word.
      m_paragraphIndex = paragraphIndex;
      m_sentenceIndex = sentenceIndex;
      m_wordIndex = wordIndex;
      m_word = word;
      if (m_operands.length > 0)
      {
         ftMatchToken =
            m_operands[0].matchWord(ftMatchSet, paragraphIndex,
                                    sentenceIndex, wordIndex, word);
         // Stops at the first operand that matches; m_matchIndex ends one past it.
         for ( ; (ftMatchToken == null) && m_matchIndex < m_operands.length; )
         {
            ftMatchToken =
               m_operands[m_matchIndex].matchWord(ftMatchSet, paragraphIndex,
                                                  sentenceIndex, wordIndex,
                                                  word);
            ++m_matchIndex;
         }
      }
      return ftMatchToken;
   }

   /**
    * Gives the word to every operand with all its matches, noting for each operand whether it
    * matched and whether a word exclusion disqualified it. Returns the first match of an operand
    * that matched and was never disqualified; at the end of the text (a null word), when no
    * operand is such, returns a word exclusion instead.
    */
   private FTMatchToken matchEach(FTMatchSet ftMatchSet, int paragraphIndex,
                                  int sentenceIndex, int wordIndex, Word word)
      throws TLException
   {
      m_matchIndex = m_operands.length;
      FTMatchToken result = null;
      boolean found = false;
      for (int i = 0; i < m_operands.length; i++)
      {
         FTMatchToken first = null;
         for (FTMatchToken ftMatchToken =
                 m_operands[i].matchWord(ftMatchSet, paragraphIndex, sentenceIndex,
                                         wordIndex, word);
              ftMatchToken != null; ftMatchToken = m_operands[i].subsequentMatch(ftMatchSet))
         {
            if (ftMatchToken.isAnyWordExclusion())
               m_excluded[i] = true;
            else if (first == null)
               first = ftMatchToken;
         }
         m_found[i] |= (first != null);
         if (m_found[i] && !m_excluded[i])
         {
            found = true;
            result = (result == null) ? first : result;
         }
      }
      if (word == null && !found)
      {
         result = ftMatchSet.newToken();
         result.update(-1, paragraphIndex, sentenceIndex, wordIndex);
         result.markAsWordExclusion();
      }
      return result;
   }

   public final FTMatchToken subsequentMatch(FTMatchSet ftMatchSet)
      throws TLException
   {
      FTMatchToken ftMatchToken = null;
      if (m_matchIndex < m_operands.length)
      {
         ftMatchToken = m_operands[m_matchIndex - 1].subsequentMatch(ftMatchSet);
         // When the operand that matched has no further match, later operands are asked for the
         // same word until one matches.
         if (ftMatchToken == null)
         {
            for ( ; (ftMatchToken == null) && m_matchIndex < m_operands.length;)
            {
               ftMatchToken =
                  m_operands[m_matchIndex].matchWord(ftMatchSet, m_paragraphIndex,
                                                     m_sentenceIndex, m_wordIndex,
                                                     m_word);
               ++m_matchIndex;
            }
         }
      }
      return ftMatchToken;
   }

   public final void encode(UnsyncStringBuffer unsyncStringBuffer)
   {
      super.encode(unsyncStringBuffer);
      FTOperandFactory.encodeFTOr(unsyncStringBuffer, m_operands.length);
   }

   public final boolean checkNegativeMatches()
   {
      // An operand such as a unary not gives word exclusions through this or.
      boolean negativeResult = false;
      for (int i = 0; !negativeResult && i < m_operands.length; i++)
         negativeResult = m_operands[i].checkNegativeMatches();
      return negativeResult;
   }
   
} // class FTOr
