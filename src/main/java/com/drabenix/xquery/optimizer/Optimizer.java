package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.plan.ExecutionPlan;

/**
 * The Optimizer optimizes an execution plan to reduce the cost of its
 * execution.  Several levels of optimizer are provided, which balance the
 * degree of optimization with the time required to perform the
 * optimization itself.
 */
public abstract class Optimizer
{
    //--- Constructor ---//

    /** Constructor. */
    protected Optimizer()
    { super(); }

    //--- Method ---//

    /**
     * Gets an Optimizer for the argument optimization level.
     *
     * @param level the optimization level to retrieve
     * @return an Optimizer for the argument level; level 1 for unknown levels
     */
    public static final Optimizer getOptimizer(int level)
    {
        // Any level other than 0, 2 or 3, negative or out of range, gets the Level 1 optimizer
        // instead of an error.
        switch ( level ) {
         // Each returned optimizer is a shared static instance, so per-pass state must live in
         // OptimizerData rather than in optimizer fields.
         case 0 : return LEVEL0;
         case 2 : return LEVEL2;
         case 3 : return LEVEL3;
        }
        return LEVEL1;
    }

    /**
     * Creates and returns an optimized form of an execution plan.
     *
     * @param queryRuntime the QueryRuntime associated with the query whose execution is being optimized
     * @param record an OptimizationRecord in which successful optimizations are recorded
     * @param plan the ExecutionPlan that is to be optimized
     * @return the optimized ExecutionPlan
     */
    public abstract ExecutionPlan optimize(
        QueryRuntime queryRuntime, OptimizationRecord record, ExecutionPlan plan
    ) throws TLException;


    //--- Private Members ---//

    /**
     * Level0Optimizer instance.
     * This optimizer performs no optimization.
     */
    protected static final Optimizer LEVEL0 = new Level0Optimizer();

    /**
     * Level1Optimizer instance.
     */
    protected static final Optimizer LEVEL1 = new Level1Optimizer();

    /**
     * Level2Optimizer instance.
     */
    protected static final Optimizer LEVEL2 = new Level2Optimizer();

    /**
     * Level3Optimizer instance.
     */
    protected static final Optimizer LEVEL3 = new Level3Optimizer();
}
