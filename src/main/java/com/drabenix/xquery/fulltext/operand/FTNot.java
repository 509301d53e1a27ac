/*
 * Wraps one operand and returns its matches marked as word exclusions, and produces zero-length
 * negative tokens for the words the operand does not match. Every token this class holds is
 * locked: the queued tokens in m_savedTokens, and a single reusable token in m_ftMatchToken that
 * getToken() replaces whenever it becomes shared. reset() must run before matchWord(), because it
 * creates that reusable token and getToken() dereferences it.
 */
package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.fulltext.FTMatchSet;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.fulltext.Word;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * ftUnaryNot: matches of the operand are returned marked as word
 * exclusions.  While the operand still has a match in progress, the
 * negative tokens generated for unmatched words are queued and handed
 * out by subsequentMatch() once the operand is done.
 */
public class FTNot implements FTOperand
{
   private final FTOperand m_ftOperand;
   private final LinkedList m_savedTokens;
   /**
    * Reusable negative token, held locked; null only before the first reset().
    */
   private FTMatchToken m_ftMatchToken;

   public FTNot(FTOperand ftOperand)
   {
      m_ftOperand = ftOperand;
      m_savedTokens = new LinkedList();
   }

   public final void reset(FTMatchSet ftMatchSet)
      throws TLException
   {
      // The first reset creates the token; a later one swaps it for a fresh token only when it is
      // shared, unlocking the old one so the other holders keep it.
      if (m_ftMatchToken == null)
      {
         m_ftMatchToken = ftMatchSet.newToken();
	 m_ftMatchToken.lock();
      }
      else if (m_ftMatchToken.isShared())
      {
         m_ftMatchToken.unlock();
         m_ftMatchToken = ftMatchSet.newToken();
	 m_ftMatchToken.lock();
      }
      m_ftOperand.reset(ftMatchSet);
      // Saved tokens are released before the list is cleared, so those no longer locked elsewhere
      // return to the match set.
      final Iterator iterator = m_savedTokens.iterator();
      for ( ; iterator.hasNext(); )
         release(ftMatchSet, (FTMatchToken)iterator.next());
      m_savedTokens.clear();
   }

   public final FTMatchToken matchWord(FTMatchSet ftMatchSet,
                                       int paragraphIndex, int sentenceIndex,
                                       int wordIndex, Word word)
      throws TLException
   {
      FTMatchToken ftMatchToken = m_ftOperand.matchWord(ftMatchSet,
                                                        paragraphIndex,
                                                        sentenceIndex,
                                                        wordIndex, word);
      if (ftMatchToken != null)
      {
         /*
          * Positive match -- return it marked as a word exclusion.
          */
         ftMatchToken.markAsWordExclusion();
      }
      else if (m_ftOperand.isMatchInProgress())
      {
         /*
          * No results yet, save the token we just generated and return no match.
          */
         ftMatchToken = ftMatchSet.newToken();
         ftMatchToken.lock();
         ftMatchToken.update(-1,
                             paragraphIndex, sentenceIndex, wordIndex);
         m_savedTokens.add(ftMatchToken);
         ftMatchToken = null;
      }
      else
      {
         /*
          * Nothing to compare, so just return the new token;  it
          * is a valid negative match with no match length.
          */
         ftMatchToken = getToken(ftMatchSet);
         ftMatchToken.update(-1,
                             paragraphIndex, sentenceIndex, wordIndex);
      }
      return ftMatchToken;
   }

   public final FTMatchToken subsequentMatch(FTMatchSet ftMatchSet)
      throws TLException
   {
      FTMatchToken result = null;
      // Queued negatives leave oldest first, and only once the operand has closed its match; until
      // then, the operand's own further matches are returned as exclusions.
      if (!m_savedTokens.isEmpty())
      {
         if (!m_ftOperand.isMatchInProgress())
            result = (FTMatchToken)m_savedTokens.removeFirst();
      }
      if (result == null)
      {
         final FTMatchToken subsequent =
            m_ftOperand.subsequentMatch(ftMatchSet);
         if (subsequent != null)
         {
            subsequent.markAsWordExclusion();
            result = subsequent;
         }
      }
      return result;
   }

   public final boolean isMatchInProgress()
   {
      return m_ftOperand.isMatchInProgress();
   }

   public final void encode(UnsyncStringBuffer unsyncStringBuffer)
   {
      m_ftOperand.encode(unsyncStringBuffer);
      FTOperandFactory.encodeFTUnaryNot(unsyncStringBuffer);
   }

   public final boolean equals(FTOperand ftOperand)
   {
      return (getClass() == ftOperand.getClass()) &&
	 m_ftOperand.equals(((FTNot)ftOperand).m_ftOperand);
   }

   public final boolean bind(int index, TypedValue typedValue)
      throws TLException
   {
      return m_ftOperand.bind(index, typedValue);
   }

   public final void update()
   {
      m_ftOperand.update();
   }

   /**
    * FTOr switches to judging each operand separately when any of its operands returns true here.
    */
   public final boolean checkNegativeMatches()
   {
      return true;
   }

   /**
    * Replaces the reusable token with a fresh locked one if it is shared, so rewriting it never
    * changes a token held elsewhere.
    */
   protected final FTMatchToken getToken(FTMatchSet ftMatchSet)
   {
      if (m_ftMatchToken.isShared())
      {
         m_ftMatchToken.unlock();
	 m_ftMatchToken = ftMatchSet.newToken();
         assert !m_ftMatchToken.isLocked();
         assert !ftMatchSet.contains(m_ftMatchToken);
	 m_ftMatchToken.lock();
      }
      return m_ftMatchToken;
   }

   /**
    * Unlocks once and gives the token back only when no lock remains; the reusable token must
    * never reach this point.
    */
   private final void release(FTMatchSet ftMatchSet, FTMatchToken ftMatchToken)
   {
      ftMatchToken.unlock();
      if (!ftMatchToken.isLocked())
      {
         assert ftMatchToken != m_ftMatchToken;
         ftMatchSet.releaseToken(ftMatchToken);
      }
   }

   static Class classForName(String className)
   {
      try
      {
    return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

} // class FTNot
