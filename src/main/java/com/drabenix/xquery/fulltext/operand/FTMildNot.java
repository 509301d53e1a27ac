/*
 * Filters the matches of a sought operand by those of an avoid operand, and gives every word to
 * both. Sought matches that arrive while the avoid operand has a match in progress are locked and
 * queued in arrival order. A later avoid match releases each queued token at the front that
 * overlaps it. Survivors leave through matchWord() or subsequentMatch() once the avoid operand is
 * idle. reset() empties the queue and forgets the last avoid match.
 */
package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.fulltext.FTMatchSet;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.fulltext.Word;

import java.util.LinkedList;

public class FTMildNot implements FTOperand
{
   private final FTOperand m_sought;
   private final FTOperand m_avoid;
   /**
    * Sought matches held back, each locked, oldest first; only the front is ever handed out or
    * dropped.
    */
   private final LinkedList m_outstanding;
   /**
    * Most recent avoid match; subsequentMatch() drops queued tokens that overlap it, and it stays
    * set until reset().
    */
   private FTMatchToken m_lastNegativeMatch;
  
   public FTMildNot(FTOperand sought, FTOperand avoid)
   {
      m_sought = sought;
      m_avoid = avoid;
      m_outstanding = new LinkedList();
   }

   public final void reset(FTMatchSet ftMatchSet)
      throws TLException
   {
      m_sought.reset(ftMatchSet);
      m_avoid.reset(ftMatchSet);
      while (!m_outstanding.isEmpty())
         release(ftMatchSet, (FTMatchToken)m_outstanding.removeFirst());
      m_lastNegativeMatch = null;
   }

   public final FTMatchToken matchWord(FTMatchSet ftMatchSet,
                                       int paragraphIndex, int sentenceIndex,
                                       int wordIndex, Word word)
      throws TLException
   {
      // Both operands are evaluated for every word, whatever the other one returns.
      final FTMatchToken ftMatchSought = m_sought.matchWord(ftMatchSet, paragraphIndex,
                                                            sentenceIndex, wordIndex, word);
      final FTMatchToken ftMatchAvoid = m_avoid.matchWord(ftMatchSet, paragraphIndex,
                                                          sentenceIndex, wordIndex, word);
      FTMatchToken ftResult = null;
      if (ftMatchAvoid == null)
      {
	 // With no avoid match on this word, the queue is served first, so tokens leave in the order
	 // they arrived.
	 if (!m_outstanding.isEmpty())
	 {
	    final FTMatchToken ftNext = (FTMatchToken)m_outstanding.getFirst();
	    if (!m_avoid.isMatchInProgress())
	    {
	       // Avoid has no match in progress, so the front token
	       // is handed out without filtering.
	       ftResult = ftNext;
	       ftResult.unlock();
	       m_outstanding.removeFirst();
	    }
	    // A new sought match goes behind the older queued ones rather than being returned, which
	    // keeps output in word order.
	    if (ftMatchSought != null)
	    {
               assert !ftMatchSet.contains(ftMatchSought);
               ftMatchSought.lock();
	       m_outstanding.addLast(ftMatchSought);
	    }
	 }
	 else if (ftMatchSought != null)
	 {
	    // With an empty queue, a sought match is returned at once unless the avoid operand may
	    // still finish a phrase that covers it.
	    if (!m_avoid.isMatchInProgress())
	       ftResult = ftMatchSought;
	    else
	    {
               assert !ftMatchSet.contains(ftMatchSought);
               ftMatchSought.lock();
	       m_outstanding.addLast(ftMatchSought);
	    }
	 }
      } // if (ftMatchAvoid == null)
      else
      {
	 // Avoid matched on this word: queued tokens at the front that overlap it are released, and
	 // the first one that does not overlap is returned.
	 m_lastNegativeMatch = ftMatchAvoid;
	 if (!m_outstanding.isEmpty())
	 {
            FTMatchToken current =
	       (FTMatchToken)m_outstanding.removeFirst();
            for ( ; current != null && overlaps(current, ftMatchAvoid); )
	    {
	       release(ftMatchSet, current);
               if (!m_outstanding.isEmpty())
                  current = (FTMatchToken)m_outstanding.removeFirst();
               else
                  current = null;
	    }
            ftResult = current;
	 }
      }
      return ftResult;
   }

   public final FTMatchToken subsequentMatch(FTMatchSet ftMatchSet)
      throws TLException
   {
      /*
       * Two components: check if the last negative match wipes out the
       *   front of the outstanding list, then see if we produce another
       *   result to return.
       */
      FTMatchToken result = null;
      if (!m_outstanding.isEmpty())
      {
	 FTMatchToken current = (FTMatchToken)m_outstanding.getFirst();
	 if (m_lastNegativeMatch != null)
	 {
	    // Loops while the front token overlaps the last avoid match; nothing is returned once the
	    // list empties.
	    for ( ; overlaps(current, m_lastNegativeMatch); )
	    {
	       m_outstanding.removeFirst();
	       if (m_outstanding.isEmpty())
	          return null;
	       current = (FTMatchToken)m_outstanding.getFirst();
	    }
	    // After the overlap sweep, the front token is returned only when the avoid operand is
	    // idle; otherwise it stays queued.
	    if (!m_avoid.isMatchInProgress())
	    {
	       m_outstanding.removeFirst();
	       result = current;
	    }
	 }
	 // Also serves the case where no avoid match has been recorded yet.
	 if (result == null && !m_avoid.isMatchInProgress())
	 {
	    m_outstanding.removeFirst();
	    result = current;
	 }
      } // if (!m_outstanding.isEmpty())
      return result;
   }

   public final boolean isMatchInProgress()
   {
      return m_sought.isMatchInProgress();
   }

   public final void encode(UnsyncStringBuffer unsyncStringBuffer)
   {
      m_sought.encode(unsyncStringBuffer);
      m_avoid.encode(unsyncStringBuffer);
      FTOperandFactory.encodeFTMildNot(unsyncStringBuffer);
   }

   public final boolean equals(FTOperand ftOperand)
   {
      return (getClass() == ftOperand.getClass()) &&
	 m_sought.equals(((FTMildNot)ftOperand).m_sought) &&
	 m_avoid.equals(((FTMildNot)ftOperand).m_avoid);
   }

   /**
    * A binding goes to sought first; avoid is asked only when sought declines it.
    */
   public final boolean bind(int index, TypedValue typedValue)
      throws TLException
   {
      if (!m_sought.bind(index, typedValue))
	 return m_avoid.bind(index, typedValue);
      else
	 return true;
   }

   public final void update()
   {
      m_sought.update();
      m_avoid.update();
   }

   /**
    * FTOr keeps its first-match mode for this operand because this returns false.
    */
   public final boolean checkNegativeMatches()
   {
      return false;
   }

   /**
    * Unlocks once and returns the token to the match set only when no lock remains, so a token
    * still locked by another holder stays with it.
    */
   private final void release(FTMatchSet ftMatchSet, FTMatchToken ftMatchToken)
   {
      ftMatchToken.unlock();
      if (!ftMatchToken.isLocked())
      {
         ftMatchSet.releaseToken(ftMatchToken);
      }
   }

   /**
    * True when primary's word is at or after the first word of secondary's phrase; e.g. an avoid
    * match at word 10 with phrase length 3 starts at word 8, so words 8 and 9 overlap and word 7
    * does not; only this lower bound is tested.
    */
   private final static boolean overlaps(FTMatchToken primary,
                                         FTMatchToken secondary)
   {
      return primary.getWord() >=
         secondary.getWord() - secondary.getPhraseLength() + 1;
   }

   /**
    * Rethrows a missing class as an unchecked NoClassDefFoundError with the same message.
    */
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

} // class FTMildNot
