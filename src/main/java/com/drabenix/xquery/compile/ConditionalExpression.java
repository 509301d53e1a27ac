package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.conditional.ExistenceExpression;
import com.drabenix.xquery.compile.functions.FNBoolean;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;

/**
 * Abstract superclass for Expressions that produce
 * boolean results.
 */
public abstract class ConditionalExpression extends BinaryExpression
{

    //------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------
    /**
     * Constructs a ConditionalExpression.
     * @param lhs Left branch of the comparison.
     * @param rhs Right branch of the comparison.
     */
    public ConditionalExpression(Sequence lhs, Sequence rhs)
    {
        super(lhs, rhs);
        // Every conditional result is typed with the atomic sequence type for code 12, set before
        // any copy is made.
        setSequenceType(AnalysisTools.atomicSequenceType(12));
    }

    /**
     * Copy constructor.
     * @param expression ConditionalExpression to copy.
     */
    protected ConditionalExpression(ConditionalExpression expression)
    {
        super(expression);
    }


    //------------------------------------------------------------
    // Translation.
    //------------------------------------------------------------
    /**
     * @see Expression#restrict(com.drabenix.xquery.plan.ExecutionPlan, Provider, boolean)
     */
    public Provider restrict(ExecutionPlan plan, Provider step, boolean isPathPredicate)
    throws TLException
    {
        // Restricting a boolean expression is the same as translating it, so the isPathPredicate flag is
        // ignored.
        return(translate(plan, step));
    }

    //------------------------------------------------------------
    // Utilities for Comparison
    //------------------------------------------------------------

    /**
     * Provides an Expression which REPRESENTS the supplied Expression but
     * is BOOLEAN.
     */
    public static final Expression convertToBoolean(Expression expr)
    throws TLException
    {
        // Already a BOOLEAN, return as is
        if (expr.getSequenceType().matchesItemType(BaseAtomicType.XS_BOOLEAN))
            return(expr);

        // A path is turned into an existence test rather than passed to fn:boolean.
        if (expr.getClassId() == PathExpression.CLASS_ID)
            return(new ExistenceExpression(expr));
        else
        {
            ArrayList args = new ArrayList(1);
            args.add(expr);
            FunctionCallExpression fn = new FunctionCallExpression(FNBoolean.NAME, args);
            // The fn:boolean call is simplified right away and may reduce to a different
            // Expression.
            return((Expression) fn.simplify());
        }
    }
}
