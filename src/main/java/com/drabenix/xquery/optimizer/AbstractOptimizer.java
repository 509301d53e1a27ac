package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;

/**
 * This class represents a pattern of plan optimization, that
 * iterates over the set of plan steps, reacting when appropriate.
 */
abstract class AbstractOptimizer extends Optimizer
{
    // docs inherited from base class
    public final ExecutionPlan optimize(
        QueryRuntime queryRuntime, OptimizationRecord record,
        ExecutionPlan plan
    ) throws TLException
    {
        assert queryRuntime != null :
            "AbstractOptimizer::optimize(): queryRuntime is null.";

        assert plan != null :
            "AbstractOptimizer::optimize(): executionPlan is null.";

        assert plan.isValid() :
            "AbstractOptimizer::optimize(): execution plan initially invalid.";

        // This is created once per pass and handed to every hook and to postOptimize; the default
        // is null, so hooks must tolerate a null data unless a subclass overrides
        // newOptimizerData.
        OptimizerData data =
            newOptimizerData(queryRuntime, record, plan);

        // The step returned by a hook becomes the loop cursor, so the pass resumes at that step's
        // successor; a hook that replaces or deletes steps must return a step still linked into
        // the plan, or the walk ends early or runs on a detached chain.
        for ( PlanStep walk = plan.head(); walk != null; walk = walk.next() ) {
            // A step that is not logical is cast to PhysicalStep, so every step in the plan must
            // be one kind or the other.
            if ( walk.isLogical() )
                walk = logical(
                    (LogicalStep) walk, record, plan, data);
            else walk = physical(
                    (PhysicalStep) walk, record, plan, data);
        }
        
        // This runs only after the whole walk, so it sees every change the hooks made and may
        // return a different plan object.
        plan = postOptimize(queryRuntime, record, plan, data);

        // Validity is asserted on both sides of the pass, so a subclass may leave the plan
        // inconsistent between steps but not at the end.
        assert plan.isValid() : "AbstractOptimizer::optimize(): plan invalid.";

        return plan;
    }

    /**
     * Invoked by {@link #optimize} in order to react to a {@link LogicalStep}.
     * Default implementation returns the argument parameter.
     *
     * @param step the LogicalStep to be optimized
     * @param record an OptimizationRecord in which successful optimizations are recorded
     * @param plan the current ExecutionPlan
     * @param data optimizer data
     * @return the PlanStep from which the pass continues (which may not necessarily be the argument step)
     *
     * @throws TLException If an error occurs during optimization.
     */
    protected PlanStep logical(
        LogicalStep step, OptimizationRecord record, ExecutionPlan plan, OptimizerData data
    ) throws TLException
    {
        return step;
    }

    /**
     * Invoked by {@link #optimize} in order to react to a {@link PhysicalStep}.
     * Default implementation returns the argument parameter.
     *
     * @param step the PhysicalStep to be optimized
     * @param record an OptimizationRecord in which successful optimizations are recorded
     * @param plan the current ExecutionPlan
     * @param data optimizer data
     * @return the PlanStep from which the pass continues (which may not necessarily be the argument step)
     *
     * @throws TLException If an error occurs during optimization.
     */
    protected PlanStep physical(
        PhysicalStep step, OptimizationRecord record, ExecutionPlan plan, OptimizerData data
    ) throws TLException
    {
        return step;
    }

    /**
     * Used by {@link #optimize} in order to establish an OptimizerData.
     * Default implementation returns null.
     *
     * @param queryRuntime the QueryRuntime associated with the query that is being optimized
     * @param record an OptimizationRecord in which successful optimizations are recorded
     * @param plan the current ExecutionPlan
     * @return an OptimizerData that holds the data collected during optimization
     *
     * @throws TLException If an error occurs during optimization.
     */
    protected OptimizerData newOptimizerData(
        QueryRuntime queryRuntime, OptimizationRecord record, ExecutionPlan plan
    ) throws TLException
    { return null; }

    /**
     * Invoked by {@link #optimize} after the optimization pass is complete.
     * Default implementation returns the argument plan.
     *
     * @param queryRuntime the QueryRuntime associated with the query that is being optimized
     * @param record an OptimizationRecord in which successful optimizations are recorded
     * @param plan the current ExecutionPlan
     * @param data the current optimizer data.
     * @return the resulting ExecutionPlan (which may not necessarily be the argument plan)
     *
     * @throws TLException If an error occurs during optimization.
     */
    protected ExecutionPlan postOptimize(
        QueryRuntime queryRuntime, OptimizationRecord record,
        ExecutionPlan plan, OptimizerData data
    ) throws TLException
    { return plan; }


    //--- Private Members ---//

    /** Reflection shortcut. */
    static Class abstractOptimizerClass;

    //--- Private Methods ---//

    /** Reflection shortcut. */
    static Class classForName(String className)
    {
        try {
            // A missing class becomes a NoClassDefFoundError, an Error rather than a checked
            // exception, so callers need no try block and it is not caught as a TLException.
            return Class.forName(className);
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
