/*
 * Represents a full-text unary not over one operand. The base class translates the operand first,
 * then implTranslateOperands appends a not marker with no parameters, so the marker follows its
 * operand in the topology. It adds no dynamic operands and leaves the comparators to the base
 * class.
 */
package com.drabenix.xquery.compile.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.List;

public class FTUnaryNotExpression extends FTSelectionExpression {
   public static final int CLASS_ID = Expression.getUniqueClassId();
   
   public FTUnaryNotExpression(CharArrayReference lexical, Sequence operand) {
      super(lexical, operand);
   }
   
   protected FTUnaryNotExpression(FTUnaryNotExpression original) {
      super(original);
   }
   
   public final int getClassId() {
      return CLASS_ID;
   }
   
   /**
    * Adds nothing to the base simplify, which still decides whether this node's options register a
    * comparator.
    */
   public Sequence simplify() throws TLException {
      return super.simplify();
   }

   public final Sequence copy() {
      return new FTUnaryNotExpression(this);
   }
   
   public final void implTranslateOperands(UnsyncStringBuffer matchTopology, List dynamicOperands, ComparatorSet comparators, ExecutionPlan executionPlan, Provider contextStep) throws TLException {
      FTOperandFactory.encodeFTUnaryNot(matchTopology);
   }
}
