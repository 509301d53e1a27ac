package com.drabenix.xquery.optimizer;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.plan.ExecutionPlan;

/**
 * The Level0Optimizer is the lowest Optimizer level.  It returns the
 * execution plan unchanged, without any optimization.
 */
class Level0Optimizer extends Optimizer
{
    // docs inherited from base class
    public final ExecutionPlan optimize(
        QueryRuntime runtime, OptimizationRecord record, ExecutionPlan plan
    )
    { return plan; }
}
