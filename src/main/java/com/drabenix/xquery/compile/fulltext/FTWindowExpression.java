/*
 * Represents a full-text window condition: a size range held in an FTRange and measured in one of
 * three units, encoded into the match topology after the operands. Each instance has its own copy
 * of the range, and inline and simplify process it before the base class walks the operands.
 * Translation writes each static bound as a number, sends each non-static bound through
 * translateDynamicOperand, and then passes the unit together with both sizes to the encoder.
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

public class FTWindowExpression extends FTProximityOperator {
   public static final int CLASS_ID = Expression.getUniqueClassId();
   
   /**
    * Unit constants, stored in m_unit and passed to encodeFTWindow unchanged.
    */
   public static final int WORDS = 0;
   public static final int SENTENCES = 1;
   public static final int PARAGRAPHS = 2;
   
   private final FTRange m_ftRange;
   /**
    * Fixed at construction; the constructor's assertion checks it only when assertions are
    * enabled.
    */
   private final int m_unit;
   
   public FTWindowExpression(CharArrayReference lexical, FTRange ftRange, int unit) {
      super(lexical);
      assert ftRange != null : "FTWindowExpression(): ftRange is null.";
      m_ftRange = ftRange;
      assert unit == WORDS || unit == SENTENCES || unit == PARAGRAPHS : "FTDistanceExpression(): unrecognized unit.";
      m_unit = unit;
   }
   
   protected FTWindowExpression(FTWindowExpression original) {
      super(original);
      m_ftRange = original.m_ftRange.copy();
      m_unit = original.m_unit;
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
      return new FTWindowExpression(this);
   }
   
   /**
    * @see com.drabenix.xquery.compile.fulltext.FTSelectionExpression#implTranslateOperands(com.drabenix.util.UnsyncStringBuffer, java.util.List, com.drabenix.xquery.compile.fulltext.ComparatorSet, com.drabenix.xquery.plan.ExecutionPlan, com.drabenix.xquery.plan.physical.Provider)
    */
   public final void implTranslateOperands(UnsyncStringBuffer matchTopology, List dynamicOperands, ComparatorSet comparators, ExecutionPlan executionPlan, Provider contextStep) throws TLException {
      // Chooses one of four cases by which bounds are static, and every case assigns both sizes,
      // so the -1 starting values are always replaced. For example, a variable lower bound with a
      // literal upper bound of 5 takes the third branch, giving maxWindowSize 5 and minWindowSize
      // from translateDynamicOperand.
      int minWindowSize = -1;
      int maxWindowSize = -1;
      if (m_ftRange.isStatic()) {
         minWindowSize = m_ftRange.getLowerBoundStatic();
         maxWindowSize = m_ftRange.getUpperBoundStatic();
      } else if (m_ftRange.isLowerBoundStatic()) {
         minWindowSize = m_ftRange.getLowerBoundStatic();
         maxWindowSize = translateDynamicOperand(m_ftRange.getUpperBound() , dynamicOperands, executionPlan, contextStep);
      } else if (m_ftRange.isUpperBoundStatic()) {
         minWindowSize = translateDynamicOperand(m_ftRange.getLowerBound() , dynamicOperands, executionPlan, contextStep);
         maxWindowSize = m_ftRange.getUpperBoundStatic();
      } else { 
         minWindowSize = translateDynamicOperand(m_ftRange.getLowerBound() , dynamicOperands, executionPlan, contextStep);
         maxWindowSize = translateDynamicOperand(m_ftRange.getUpperBound() , dynamicOperands, executionPlan, contextStep);
      }
      
      // The unit is written together with the sizes, so one encoding serves words, sentences and
      // paragraphs.
      FTOperandFactory.encodeFTWindow(matchTopology, m_unit, minWindowSize, maxWindowSize);
   }
}
