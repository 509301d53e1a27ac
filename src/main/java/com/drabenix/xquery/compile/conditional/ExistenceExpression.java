/*
 * Existence test over a single sequence, compiled into an Exists node in the execution plan. Only
 * the left side is used, since the right side is null. simplify replaces that side with its
 * simplified form and keeps the node itself. isStatic always reports false, so the test is never
 * taken as a literal.
 */
package com.drabenix.xquery.compile.conditional;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.ConditionalExpression;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Exists;
import com.drabenix.xquery.plan.physical.Provider;

public class ExistenceExpression extends ConditionalExpression
{
  //-----------------------------------------------------------------------------------------
  // Public methods.

  public final int getClassId () { return CLASS_ID; }

  public final Sequence simplify () throws TLException
  {
    // The simplified sequence replaces the left side in place, and this node is returned in every
    // case.
    m_lhs = m_lhs.simplify ();

    return this;
  } // end of simplify ()

  //-----------------------------------------------------------------------------------------

  public final boolean isStatic ()
  {
    // False even when the tested sequence itself is static.
    return false;
  } // end of isStatic ()

  //-----------------------------------------------------------------------------------------

  public Sequence copy () { return new ExistenceExpression (this); }

  //-----------------------------------------------------------------------------------------

  public final Provider translate (ExecutionPlan a_plan,
                                   Provider      a_step) throws TLException
  {
    // Only the tested sequence is translated; the Exists node then consumes its provider.
    Provider testedSequenceAccess = m_lhs.translate (a_plan, a_step);

    Exists exists = new Exists (getLexicalValue (),
                             true,
                             testedSequenceAccess);

    return (Provider) a_plan.add (exists);
  } // end of translate ()

  //-----------------------------------------------------------------------------------------
  // Constructors.

  public ExistenceExpression (Sequence a_testExpression)
  {
    // The right side is null; every method here reads m_lhs only.
    super (a_testExpression, null);
  } // end of ExistenceExpression (Sequence)

  //-----------------------------------------------------------------------------------------
  // Private constructors.

  private ExistenceExpression (ExistenceExpression a_ee)
  {
    // The base copy constructor copies the tested sequence.
    super (a_ee);
  } // end of ExistenceExpression (ExistenceExpression)

  //-----------------------------------------------------------------------------------------
  // Public data.

  /**
   *  Class id.
   **/
  public static final int CLASS_ID = Expression.getUniqueClassId ();

  //-----------------------------------------------------------------------------------------

} // end of ExistenceExpression class
