/*
 * Represents a full-text "and" of several selection operands. simplify first flattens nested
 * and-trees into this one node and then runs the inherited simplification. Translation writes only
 * an and-marker, carrying the current operand count, into the topology buffer, and adds nothing to
 * the operand list or plan here.
 */
package com.drabenix.xquery.compile.fulltext;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.List;

public class FTAndExpression extends FTSelectionExpression
{
   public static final int CLASS_ID = Expression.getUniqueClassId();
   
   
   public FTAndExpression(CharArrayReference lexicalValue, Sequence lhs, Sequence rhs)
   {
      super(lexicalValue, lhs, rhs);
   }
   
   
   protected FTAndExpression(FTAndExpression prototype)
   {
      super(prototype);
   }
   
   
   public final int getClassId()
   {
      return CLASS_ID;
   }
   
   
   /**
    * Consolidating before the inherited simplify means later steps see the flattened operand list,
    * so getOperandCount counts every merged operand.
    */
   public Sequence simplify() throws com.drabenix.error.TLException
   {
      // flatten and collapse multiple and trees into a single and node.
      consolidate();
      
      return super.simplify();
   }
   
   
   public final Sequence copy()
   {
      return new FTAndExpression(this);
   }
   
   
   public final void implTranslateOperands(UnsyncStringBuffer topology, List operands, ComparatorSet comparators, ExecutionPlan plan, Provider controlContext) throws com.drabenix.error.TLException
   {
      // The count comes from the operand list left after consolidation.
      com.drabenix.xquery.fulltext.FTOperandFactory.encodeFTAnd(topology, getOperandCount()); 
   }
}
