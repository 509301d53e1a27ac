package com.drabenix.xquery.optimizer;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.plan.ExecutionPlan;

/**
 * This is the default Level3Optimizer-level OptimizerData.
 */
class Level3OptimizerData extends Level2OptimizerData
{
    //--- Constructors ---//

    /**
     * Default constructor.
     */
    Level3OptimizerData(
        QueryRuntime runtime, ExecutionPlan plan
    )
    { super(runtime, plan); }
}
