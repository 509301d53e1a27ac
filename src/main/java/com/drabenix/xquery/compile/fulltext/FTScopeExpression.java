/*
 * Represents a full-text scope condition, one of four kinds chosen by an integer constant, and
 * writes a matching marker into the match topology when translated. The kind is fixed at
 * construction, and the copy constructor carries it over, so instances made through copy keep it.
 * The base class's translateOperands translates the operands first and then calls
 * implTranslateOperands here, which only appends the scope marker and leaves dynamicOperands and
 * comparators untouched.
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

public class FTScopeExpression extends FTProximityOperator {
   public static final int CLASS_ID = Expression.getUniqueClassId();
   public static final int SAME_SENTENCE = 0;
   public static final int DIFFERENT_SENTENCE = 1;
   public static final int SAME_PARAGRAPH = 2;
   public static final int DIFFERENT_PARAGRAPH = 3;
   
   /**
    * One of the four scope constants above; the constructor's assertion checks the range only when
    * assertions are enabled.
    */
   private final int m_scopeType;
   
   public FTScopeExpression(CharArrayReference lexical, int scopeType) {
      super(lexical);
      assert scopeType == SAME_SENTENCE  || scopeType == DIFFERENT_SENTENCE || 
             scopeType == SAME_PARAGRAPH || scopeType == DIFFERENT_PARAGRAPH : 
             "FTScopeExpression(): scopeType is unknown.";
      m_scopeType = scopeType;
   }
   
   protected FTScopeExpression(FTScopeExpression original) {
      super(original);
      m_scopeType = original.m_scopeType;
   }
   
   public final int getClassId() {
      return CLASS_ID;
   }
   
   public final Sequence copy() {
      return new FTScopeExpression(this);
   }

   /**
    * @see com.drabenix.xquery.compile.fulltext.FTSelectionExpression#implTranslateOperands(com.drabenix.util.UnsyncStringBuffer, java.util.List, com.drabenix.xquery.compile.fulltext.ComparatorSet, com.drabenix.xquery.plan.ExecutionPlan, com.drabenix.xquery.plan.physical.Provider)
    */
   protected final void implTranslateOperands(UnsyncStringBuffer matchTopology, List dynamicOperands, ComparatorSet comparators, ExecutionPlan executionPlan, Provider contextStep) throws TLException {
      switch (m_scopeType) {
         case DIFFERENT_SENTENCE :
            FTOperandFactory.encodeFTScopeDifferentSentence(matchTopology);
            break;
         case SAME_PARAGRAPH :
            FTOperandFactory.encodeFTScopeSameParagraph(matchTopology);
            break;
         case DIFFERENT_PARAGRAPH :
            FTOperandFactory.encodeFTScopeDifferentParagraph(matchTopology);
            break;
         // Covers SAME_SENTENCE, and also any value outside the four constants that passed the
         // constructor with assertions disabled.
         default :
            FTOperandFactory.encodeFTScopeSameSentence(matchTopology);
      }
   }
}
