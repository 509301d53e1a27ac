/*
 * Implements the at-start, at-end and entire-content proximity modifiers. The kind is fixed at
 * construction. Translation writes one topology code for that kind and adds no operands.
 */
package com.drabenix.xquery.compile.fulltext;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.List;

/**
 * Implements the at start, at end and entire content full text proximity modifiers.
 *
 */
public class FTContentExpression extends FTProximityOperator
{
   public static final int CLASS_ID = Expression.getUniqueClassId();
   
   /**
    * Kinds numbered 0, 1 and 2 in the order start, end, entire content.
    */
   public static final int START = 0;
   public static final int END = START + 1;
   public static final int ENTIRE_CONTENT = END + 1;

   private final int m_contentType;

   
   public FTContentExpression(CharArrayReference lexicalValue, int contentType)
   {
      super(lexicalValue);
      
      // Only the three kinds are valid; the check is an assertion, so it does nothing when
      // assertions are off.
      assert contentType == START || contentType == END || contentType == ENTIRE_CONTENT: "FTContentExpression(): scopeType is unknown.";
      m_contentType = contentType;
   }
   
   
   protected FTContentExpression(FTContentExpression prototype)
   {
      super(prototype);
      m_contentType = prototype.m_contentType;
   }
   
   
   public final int getClassId()
   {
      return CLASS_ID;
   }
   

   public final Sequence copy()
   {
      return new FTContentExpression(this);
   }
   
   
   protected final void implTranslateOperands(UnsyncStringBuffer topology, List operands, ComparatorSet comparators, ExecutionPlan plan, Provider controlContext) throws com.drabenix.error.TLException
   {
      switch (m_contentType)
      {
         case END:            com.drabenix.xquery.fulltext.FTOperandFactory.encodeFTContentAtEnd(topology); return;
         case ENTIRE_CONTENT: com.drabenix.xquery.fulltext.FTOperandFactory.encodeFTContentEntireContent(topology); return;
         // START lands in the default branch, as does any unknown kind when the assertion is off,
         // so both encode at-start.
         default:             com.drabenix.xquery.fulltext.FTOperandFactory.encodeFTContentAtStart(topology); return;
      }
   }
}
