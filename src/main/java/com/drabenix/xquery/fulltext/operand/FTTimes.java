/*
 * Counts the decorated operand's matches since reset() and applies the bounds to that count. With
 * an upper bound, no match is returned per word; the latest in-range match is kept locked and
 * handed out by implMatchEnd(). With Integer.MAX_VALUE as the upper bound, every match from the
 * lower-th on is returned at once.
 */
package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.fulltext.FTMatchSet;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.FTOperandFactory;

/**
 * Counts the matches of its operand and accepts them only while the
 * count lies within the lower and upper bounds.
 */
public class FTTimes extends FTDecorator
{
   private int m_counter, m_lower, m_upper;
   private FTMatchToken m_saved;
   
   public FTTimes(FTOperand ftOperand)
   {
      super(ftOperand);
   }

   public final boolean bind(int index, TypedValue typedValue)
      throws TLException
   {
      boolean result = false;
      // An index of -n-1 replaces whichever bound currently equals n, lower first; e.g. index -3
      // with m_lower at 2 sets the lower bound from the bound integer.
      if ((-index - 1) == m_lower)
      {
	 result = true;
         m_lower = ((XSInteger)typedValue).getIntegerValue();
      }
      else if ((-index - 1) == m_upper)
      {
	 result = true;
         m_upper = ((XSInteger)typedValue).getIntegerValue();
      }
      else
      {
	 result = super.bind(index, typedValue);
      }
      return result;
   }

   public final void reset(FTMatchSet ftMatchSet)
      throws TLException
   {
      super.reset(ftMatchSet);
      m_counter = 0;
      m_saved = null;
   }

   public final void encode(UnsyncStringBuffer unsyncStringBuffer)
   {
      super.encode(unsyncStringBuffer);
      FTOperandFactory.encodeFTTimes(unsyncStringBuffer, m_lower, m_upper);
   }

   public final boolean equals(FTOperand ftOperand)
   {
      return super.equals(ftOperand) &&
	 (m_upper == ((FTTimes)ftOperand).m_upper) &&
	 (m_lower == ((FTTimes)ftOperand).m_lower);
   }

   protected final FTMatchToken implMatch(FTMatchToken ftMatchToken)
      throws TLException
   {
      // E.g. with lower 2 and upper 3, match 1 saves nothing, matches 2 and 3 each replace the
      // saved token, and match 4 unlocks it and leaves nothing saved.
      ++m_counter;
      if (m_upper != Integer.MAX_VALUE)
      {
	 if (m_saved != null)
	 {
	    m_saved.unlock();
	    m_saved = null;
	 }
	 final boolean lower = (m_counter >= m_lower);
	 final boolean upper = (m_counter <= m_upper);
	 if (lower && upper)
	 {
	    ftMatchToken.lock();
	    m_saved = ftMatchToken;
	 }
	 return null;
      }
      else
      {
	 return (m_counter >= m_lower) ? ftMatchToken : null;
      }
   }

   protected FTMatchToken implMatchEnd(FTMatchToken ftMatchToken,
                                        int paragraphIndex,
                                        int sentenceIndex,
                                        int wordIndex)
      throws TLException
   {
      // Returns the saved token unlocked, or null when the count ended outside the bounds.
      final FTMatchToken result = m_saved;
      if (result != null)
	 result.unlock();
      return result;
   }

   public final void setBounds(int lower, int upper)
   {
      m_lower = lower;
      m_upper = upper;
   }

} // class FTTimes
