/*
 * Compiles an XQuery instance-of test on one operand. simplify resolves the target sequence type
 * and, when the operand is static, replaces the whole test with a boolean constant. Otherwise
 * translate emits an InstanceOf step into the execution plan. The negation flag inverts the result
 * in both paths, and the copy constructor carries both the type and the flag, so a copy folds and
 * translates the same way.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ConditionalExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.functions.FNTrue;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.InstanceOf;
import com.drabenix.xquery.plan.physical.Provider;

public class InstanceofExpression
   extends ConditionalExpression
{
   public InstanceofExpression(Sequence lhs, SequenceType instanceType)
   {
      // Only the left operand is used; the right side is null because an instance-of test has one
      // operand plus a type.
      super(lhs, null);
      m_instanceType = instanceType;
      m_isNegated    = false;
      assert (m_lhs != null);
      assert (m_instanceType != null);
   }

   private InstanceofExpression(InstanceofExpression cmpExpr)
   {
      super(cmpExpr);
      m_instanceType = cmpExpr.m_instanceType;
      m_isNegated    = cmpExpr.m_isNegated;
   }

   /*==============
    * Expression
    *==============*/
   public static final int CLASS_ID = Expression.getUniqueClassId();
   public static final String CLASS_NAME = "InstanceofExpression";
   public int getClassId()
   {
      return CLASS_ID;
   }

   protected void notifyFnData()
   {
      // does nothing
   }

   public final Sequence simplify() throws TLException
   {
      m_lhs          = m_lhs.simplify();
      m_instanceType = m_instanceType.resolve();

      // Static folding combines the match with the negation flag: a matching operand gives TRUE,
      // or FALSE when negated, and a non-matching operand gives the reverse. The type is resolved
      // first, so matches sees the resolved form.
      if (m_lhs.isStatic())
         return m_lhs.getSequenceType().matches(m_instanceType)
                                               ? (m_isNegated ? FNFalse.FALSE
                                                              : FNTrue.TRUE)
                                               : (m_isNegated
                                                     ? FNTrue.TRUE
                                                     : FNFalse.FALSE);
      return this;
   }

   /*==============
    * Translatable
    *==============*/
   public final Provider translate(ExecutionPlan execPlan, Provider contextStep)
      throws TLException
   {
      Provider instanceofStep =
         m_lhs.translate(execPlan, contextStep);

      // The operand's step is translated first so InstanceOf can consume it, and the new step is
      // added to the plan before it is returned.
      Provider provider =
         new InstanceOf(getLexicalValue(), instanceofStep, m_instanceType,
                        m_isNegated, m_lhs.isFNDataApplied());
      execPlan.add(provider);

      return provider;
   }

   /*================
    * Distributable
    *================*/
   public Sequence copy()
   {
      return new InstanceofExpression(this);
   }

   public SequenceType m_instanceType = null;
   public boolean      m_isNegated    = false;
   static Class instanceofExpressionClass;
   static Class loadClass(String className)
    {
       try
          {
          // Loads a class by name and turns a ClassNotFoundException into a NoClassDefFoundError
          // with the same message.
          return Class.forName(className);
          }
       catch (ClassNotFoundException ex)
          {
          throw new NoClassDefFoundError(ex.getMessage());
          }
    }
}
