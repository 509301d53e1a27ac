/*
 * Adds ordering optimizations on top of the Level2Optimizer and gives each pass a fresh
 * Level3OptimizerData as its shared state. For an ordering step, optimizeOrdering threads one
 * Optimization value through a min/max check and then a pushdown-ordering hook, so each stage sees
 * what the previous one produced. The min/max check looks only at the next logical step in the
 * same scope and recognises a restriction that compares the position with the constant 1 or with
 * last(). Class identity is checked against lazily resolved, cached Class objects, so a subclass
 * of Position, Constant or Last never matches.
 */
package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.Operators;
import com.drabenix.xquery.optimizer.ordering.MinMaxOptimization;
import com.drabenix.xquery.optimizer.pushdown.PushdownState;
import com.drabenix.xquery.plan.Disposition;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Order;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * This Optimizer level extends the Level2Optimizer with optimizations
 * of ordering steps.
 */
public class Level3Optimizer extends Level2Optimizer
{
    //--- Methods Inherited From class AbstractOptimizer ---//

    // docs inherited from base class
    protected OptimizerData newOptimizerData(
        QueryRuntime runtime, OptimizationRecord record, ExecutionPlan plan
    ) throws TLException
    { return new Level3OptimizerData(runtime, plan); }

    /**
     * Applies the ordering optimizations to the argument order step.
     * <br>
     * This includes filtering on the basis of positional attributes, as in
     * <code>School/pupil[1]</code> and <code>School/pupil[last()]</code>,
     * where only the first or last node of the ordered collection is needed.
     */
    protected Optimization optimizeOrdering(
        Order step, ExecutionPlan plan, OptimizerData data, Optimization optimization
    )
    {
        // Min/max runs first, so anything it layers becomes the input that the pushdown-ordering
        // stage receives and may wrap further.
        optimization =
            optimizeMinMaxOrdering(step, plan, data, optimization);
        optimization =
            optimizePushdownOrdering(step, plan, data, optimization);

        return optimization;
    }

    /**
     * Checks whether the restriction following the argument order step
     * compares the position with <code>1</code> or <code>last()</code>, and
     * if so layers a {@link MinMaxOptimization} over the argument optimization.
     */
    private final Optimization optimizeMinMaxOrdering(
        Order step, ExecutionPlan plan, OptimizerData data, Optimization optimization
    )
    {
        // Returns null when the scope is left before any logical step appears, and that skips the
        // whole check.
        LogicalStep next = findNextLogical(step);
        // step type 4 is a restriction
        if ( next != null && next.getStepType() == Logical.RESTRICT ) {
            Restrict restrict = (Restrict) next;
            // The profile is attached to the restriction even when no position test is found, so
            // later stages can reuse it.
            RestrictionProfile profile = new RestrictionProfile(restrict);
            restrict.addProfile(profile);
            if ( profile.containsPositionTest() ) {
                Optimization minMaxOptimization = null;

                // Asks the restriction for a COMPARE-disposition step; a null result or any
                // operator other than equality leaves minMaxOptimization null.
                Compare compare =
                    (Compare) restrict.extract(false, Disposition.COMPARE);

                // operator 0 is equality
                if ( compare != null &&
                        compare.getOperator() == Operators.EQUAL )
                {
                    Provider lhs = compare.getLeftHandSide();
                    Provider rhs = compare.getRightHandSide();
                    Class lClass = lhs.getClass();
                    Class rClass = rhs.getClass();

                    // Classes are compared with ==, so only the exact Position class qualifies;
                    // the cached field is filled on first use and reused afterwards.
                    if ( lClass ==
                            (positionClass != null ? positionClass :
                            ( positionClass = classForName(
                                "com.drabenix.xquery.plan.physical.Position"))) )
                    {
                        if ( rClass ==
                                (constantClass != null ? constantClass :
                                ( constantClass = classForName(
                                    "com.drabenix.xquery.plan.physical.Constant"))) )
                        {
                            // The constant's value is compared with the text "1"; any other
                            // constant, such as 2, produces no optimization.
                            if ( ((CharArrayReference)
                                    ((Constant) rhs).getValue()).equals("1") )
                            {
                                // The flag is false for the position = 1 case, while the last()
                                // branches pass true.
                                minMaxOptimization =
                                    new MinMaxOptimization(step, restrict, false);
                            }
                        }
                        else if ( rClass ==
                                (lastClass != null ? lastClass :
                                ( lastClass = classForName(
                                    "com.drabenix.xquery.plan.physical.Last"))) )
                        {
                            minMaxOptimization =
                                new MinMaxOptimization(step, restrict, true);
                        }
                    }
                    else if ( rClass ==
                            (positionClass != null ? positionClass :
                            ( positionClass = classForName(
                                "com.drabenix.xquery.plan.physical.Position"))) )
                    {
                        if ( lClass ==
                                (constantClass != null ? constantClass :
                                ( constantClass = classForName(
                                    "com.drabenix.xquery.plan.physical.Constant"))) )
                        {
                            if ( ((CharArrayReference)
                                    ((Constant) lhs).getValue()).equals("1") )
                            {
                                minMaxOptimization =
                                    new MinMaxOptimization(step, restrict, false);
                            }
                        }
                        else if ( lClass ==
                                (lastClass != null ? lastClass :
                                ( lastClass = classForName(
                                    "com.drabenix.xquery.plan.physical.Last"))) )
                        {
                            minMaxOptimization =
                                new MinMaxOptimization(step, restrict, true);
                        }
                    }
                }

                // A new min/max optimization sits on top of whatever the caller passed in and
                // keeps it as its next layer; with no prior optimization it stands alone.
                if ( minMaxOptimization != null )
                    optimization = optimization != null ?
                        minMaxOptimization.layerOver(optimization) : minMaxOptimization;
            }
        }

        return optimization;
    }

    /**
     * Placeholder for pushdown of ordering; returns the argument
     * optimization unchanged.
     */
    private final Optimization optimizePushdownOrdering(
        Order step, ExecutionPlan plan, OptimizerData data, Optimization optimization
    )
    { return optimization; }

    /**
     * Determines the first logical step following the argument logical step
     * that has the same scope, stopping once the scope is left.
     */
    private final LogicalStep findNextLogical(LogicalStep step)
    {
        int scope = step.getScope();
        // Stepping into a deeper scope keeps walking, but any step with a lower scope ends it;
        // with a step at scope 2 followed by scopes 3, 2, 1, the logical step at scope 2 is
        // returned, or null if only the scope-3 step is logical.
        for ( PlanStep walk = step.next();
                walk != null && walk.getScope() >= scope;
                walk = walk.next() )
        {
            // Logical steps in nested scopes are skipped because they belong to inner expressions
            // rather than to this ordering step's scope.
            if ( walk.isLogical() && walk.getScope() == scope )
                return (LogicalStep) walk;
        }

        return null;
    }

    /** Delegates to the Level2Optimizer's pushdown join candidacy check. */
    protected static final Optimization checkPushdownJoinCandidacy(
        Level2OptimizerData data, PushdownState pushdownState,
        Restrict restrict, RestrictionProfile profile,
        Optimization optimization
    )
    {
        // Naming Level2Optimizer explicitly is required, because an unqualified call would resolve
        // to this hiding static method and recurse without end.
        optimization = Level2Optimizer.checkPushdownJoinCandidacy(
            data, pushdownState, restrict, profile, optimization);

        return optimization;
    }


    //--- Private Members ---//

    /** Reflection shortcut. */
    static Class positionClass;

    /** Reflection shortcut. */
    static Class constantClass;
    /** Reflection shortcut. */
    static Class lastClass;

    //--- Private Methods ---//

    /** Reflection shortcut. */
    static Class classForName(String className)
    {
        // The checked ClassNotFoundException becomes a NoClassDefFoundError, so the lazy lookups
        // inside conditional expressions need no throws clause; a missing class fails the
        // optimization pass with an Error.
        try {
            return Class.forName(className);
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
