/*
 * Represents a full-text times condition: a count range held in an FTRange and encoded into the
 * match topology after the operands. Each instance owns its range: the copy constructor copies it,
 * and inline and simplify process the range before handing over to the base class's operand walk.
 * At translation, each static bound is written as a number, and each non-static bound goes through
 * translateDynamicOperand, which also receives the shared dynamicOperands list and the execution
 * plan.
 */
package com.drabenix.xquery.compile.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.List;

public class FTTimesExpression extends FTProximityOperator {
   public static final int CLASS_ID = Expression.getUniqueClassId();
   
   /**
    * Never null, as the constructor asserts; the copy constructor copies it rather than sharing
    * it.
    */
   private final FTRange m_ftRange;
   
   public FTTimesExpression(CharArrayReference lexical, FTRange ftRange) {
      super(lexical);
      assert ftRange != null : "FTTimesExpression(): ftRange is null.";
      m_ftRange = ftRange;
   }
   
   protected FTTimesExpression(FTTimesExpression original) {
      super(original);
      m_ftRange = original.m_ftRange.copy();
   }
   
   /**
    * Only delegates; the range's bounds are not based here.
    */
   public final void setBase(MetaReferenceSet baseReferences, boolean invalidate, SchemaDefinition schema, Stack nonLocalVars) throws TLException {
      super.setBase(baseReferences, invalidate, schema, nonLocalVars);
   }
   
   public final Sequence inline() throws TLException {
      m_ftRange.inline();
      return super.inline();
   }

   public final Sequence simplify() throws TLException {
      m_ftRange.simplify();
      return super.simplify();
   }
   
   public final int getClassId() {
      return CLASS_ID;
   }
   
   public final Sequence copy() {
      return new FTTimesExpression(this);
   }
   
   /**
    * @see com.drabenix.xquery.compile.fulltext.FTSelectionExpression#implTranslateOperands(com.drabenix.util.UnsyncStringBuffer, java.util.List, com.drabenix.xquery.compile.fulltext.ComparatorSet, com.drabenix.xquery.plan.ExecutionPlan, com.drabenix.xquery.plan.physical.Provider)
    */
   public final void implTranslateOperands(UnsyncStringBuffer matchTopology, List dynamicOperands, ComparatorSet comparators, ExecutionPlan executionPlan, Provider contextStep) throws TLException {
      // Chooses one of four cases by which bounds are static, and every case assigns both values,
      // so the -1 starting values never reach the encoder. For example, a literal lower bound of 2
      // with a variable upper bound takes the second branch, giving minTimes 2 and maxTimes from
      // translateDynamicOperand.
      int minTimes = -1;
      int maxTimes = -1;
      if (m_ftRange.isStatic()) {
         minTimes = m_ftRange.getLowerBoundStatic();
         maxTimes = m_ftRange.getUpperBoundStatic();
      } else if (m_ftRange.isLowerBoundStatic()) {
         minTimes = m_ftRange.getLowerBoundStatic();
         maxTimes = translateDynamicOperand(m_ftRange.getUpperBound() , dynamicOperands, executionPlan, contextStep);
      } else if (m_ftRange.isUpperBoundStatic()) {
         minTimes = translateDynamicOperand(m_ftRange.getLowerBound() , dynamicOperands, executionPlan, contextStep);
         maxTimes = m_ftRange.getUpperBoundStatic();
      } else { 
         minTimes = translateDynamicOperand(m_ftRange.getLowerBound() , dynamicOperands, executionPlan, contextStep);
         maxTimes = translateDynamicOperand(m_ftRange.getUpperBound() , dynamicOperands, executionPlan, contextStep);
      }
      
      FTOperandFactory.encodeFTTimes(matchTopology, minTimes, maxTimes);
   }
}
