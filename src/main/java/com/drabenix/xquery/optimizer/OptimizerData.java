package com.drabenix.xquery.optimizer;

/**
 * Marker interface for the state an Optimizer collects while optimizing
 * an execution plan.
 */
public interface OptimizerData
{
}
