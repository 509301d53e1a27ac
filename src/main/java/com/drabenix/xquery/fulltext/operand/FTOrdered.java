/*
 * Accepts a match from the decorated operand only when its token chain visits word indexes in
 * strictly increasing order; otherwise the match becomes null.
 */
package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTMatchToken;
import com.drabenix.xquery.fulltext.FTOperandFactory;

/**
 * This is an implementation of the ordered semantics of
 * the ftcontains expression.
 */
public class FTOrdered extends FTDecorator
{
   
   public FTOrdered(FTOperand ftOperand)
   {
      super(ftOperand);
   }
   
   public final void encode(UnsyncStringBuffer unsyncStringBuffer)
   {
      super.encode(unsyncStringBuffer);
      FTOperandFactory.encodeFTOrdered(unsyncStringBuffer);
   }

   /**
    * Starting from -1 lets word 0 pass; chain words 3, 5, 9 pass, while 3, 5, 5 or 3, 2 reject the
    * whole match.
    */
   public final FTMatchToken implMatch(FTMatchToken ftMatchToken)
      throws TLException
   {
      int previousWordIndex = -1;
      for (FTMatchToken current = ftMatchToken; current != null;
           current = current.next())
      {
         final int index = current.getWord();
         if (index <= previousWordIndex)
            return null;
         previousWordIndex = index;
      }
      return ftMatchToken;
   }

}
