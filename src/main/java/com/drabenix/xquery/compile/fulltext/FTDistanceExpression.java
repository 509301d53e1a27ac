/*
 * Implements the distance proximity modifier, which holds a bound range and a unit of words,
 * sentences or paragraphs. inline and simplify process the range in place before the inherited
 * step. Translation resolves each bound on its own: a static bound is used as is, and a dynamic
 * bound is handed to translateDynamicOperand, which can add to the operand list. Both results and
 * the unit are then encoded into the topology buffer.
 */
package com.drabenix.xquery.compile.fulltext;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.List;

public class FTDistanceExpression extends FTProximityOperator
{
   public static final int CLASS_ID = Expression.getUniqueClassId();

   /**
    * Units numbered 0, 1 and 2 in the order words, sentences, paragraphs.
    */
   public static final int WORDS = 0;
   public static final int SENTENCES = WORDS + 1;
   public static final int PARAGRAPHS = SENTENCES + 1;

   private final FTRange m_ftRange;
   private final int m_unit;
   
   
   public FTDistanceExpression(CharArrayReference lexicalValue, FTRange ftRange, int unit)
   {
      super(lexicalValue);
      
      assert ftRange != null: "FTDistanceExpression(): ftRange is null.";
      m_ftRange = ftRange;
      
      assert unit == WORDS || unit == SENTENCES || unit == PARAGRAPHS : "FTDistanceExpression(): unrecognized unit.";
      m_unit = unit;
   }
   
   
   protected FTDistanceExpression(FTDistanceExpression prototype)
   {
      super(prototype);
      // The range is copied, so the copies do not share bound expressions.
      m_ftRange = prototype.m_ftRange.copy();
      m_unit = prototype.m_unit;
   }
   

   public final void setBase(com.drabenix.xquery.compile.MetaReferenceSet baseNodes, boolean invalidate, com.drabenix.xquery.common.SchemaDefinition schemaDefinition, Stack predicates) throws com.drabenix.error.TLException
   {
      super.setBase(baseNodes, invalidate, schemaDefinition, predicates);
   }

   
   public final Sequence inline() throws com.drabenix.error.TLException
   {
      // The range is inlined in place and its return value is not kept; the inherited inline then
      // supplies the result.
      m_ftRange.inline();
      return super.inline();
   }
   

   public final Sequence simplify() throws com.drabenix.error.TLException
   {
      m_ftRange.simplify();
      return super.simplify();
   }
   
   
   public final int getClassId()
   {
      return CLASS_ID;
   }
   

   public final Sequence copy()
   {
      return new FTDistanceExpression(this);
   }

   
   public final void implTranslateOperands(UnsyncStringBuffer topology, List operands, ComparatorSet comparators, ExecutionPlan plan, Provider controlContext) throws com.drabenix.error.TLException
   {
      // Both bounds start at -1, and each of the four branches below assigns both.
      int min = -1, max = -1;
      if (m_ftRange.isStatic())
      {
         min = m_ftRange.getLowerBoundStatic();
         max = m_ftRange.getUpperBoundStatic();
      }
      else if (m_ftRange.isLowerBoundStatic())
      {
         min = m_ftRange.getLowerBoundStatic();
         max = translateDynamicOperand(m_ftRange.getUpperBound(), operands, plan, controlContext);
      }
      else if (m_ftRange.isUpperBoundStatic())
      {
         min = translateDynamicOperand(m_ftRange.getLowerBound(), operands, plan, controlContext);
         max = m_ftRange.getUpperBoundStatic();
      }
      else
      {
         // When both bounds are dynamic, the lower one is translated first, so its operand is
         // added before the upper one's.
         min = translateDynamicOperand(m_ftRange.getLowerBound(), operands, plan, controlContext);
         max = translateDynamicOperand(m_ftRange.getUpperBound(), operands, plan, controlContext);
      }
      
      com.drabenix.xquery.fulltext.FTOperandFactory.encodeFTDistance(topology, m_unit, min, max); 
   }
}
