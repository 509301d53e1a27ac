/*
 * Rewrites a restriction that compares a child-reference step with a cache-reference step into a
 * pushed join. optimize first links the two underlying LoadDocument steps, inner to outer. It then
 * settles the inner side's CacheJoin: if that join was not already pushed, the join is either
 * cached by the outer document's cache provider or has its cache removed from the plan. The plan
 * rewrite itself is delegated to a JoinRestriction built from the same constructor arguments, and
 * record reports the outcome under the name push-join.
 */
package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.LoadDocument;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.join.CacheJoin;

public class PushJoinOptimization extends Optimization {

    //========================== Constructors ==================================

    public PushJoinOptimization(PushdownGroup pushdownGroup,
        Restrict restriction, Refinable context,
        ChildReference outerProvider,
        CacheReference innerProvider,
        Compare compare, boolean isReversed) {
        m_pushdownGroup = pushdownGroup;
        m_innerProvider = innerProvider;
        m_outerProvider = outerProvider;
        m_restriction   = restriction;
        // The outer provider doubles as m_left and the inner provider as m_right, so the
        // JoinRestriction built later gets the child reference on the left and the cache reference
        // on the right.
        m_left          = outerProvider;
        m_right         = innerProvider;
        m_context       = context;
        m_compare       = compare;
        m_reversed      = isReversed;
    }


    //=========================== Operations ===================================

    public boolean isProhibitive() {
        // Always true, whatever the plan state, unlike PushdownRestriction, whose answer depends
        // on invalidation.
        return true;
    }

    public LogicalStep optimize(
        ExecutionPlan executionPlan,
        LogicalStep  lastLogicalStep) {

        // Both casts assume the providers originate from LoadDocument steps; any other origin
        // throws ClassCastException here. The inner document is joined to the outer one, while the
        // outer is passed null.
        LoadDocument inner = (LoadDocument)m_innerProvider.getOrigin();
        LoadDocument outer = (LoadDocument)m_outerProvider.getOrigin();
        inner.doJoin(outer);
        outer.doJoin(null);

                                    // Prepare conversion of step to a PushJoin
        JoinRestriction joinOpt = new JoinRestriction( m_pushdownGroup,
                                                     m_restriction,
                                                     m_context,
                                                     m_left,
                                                     m_right,
                                                     m_compare,
                                                     m_reversed);

        // Caching is only touched when the inner CacheJoin has not been pushed; a pushed join is
        // left as it is and goes straight to the JoinRestriction.
        CacheJoin cacheJoin = (CacheJoin)m_innerProvider.getOriginator();
        if(!cacheJoin.wasPushed()) {
            // If the outer document's actual step is cached, it is cast to CacheProvider and asked
            // to cache this join against the plan; otherwise the join's cache is removed.
            if(outer.getActual().isCached()) {
                CacheProvider cache =
                    (CacheProvider)outer.getActual();
                cache.cache(cacheJoin, executionPlan);
            } else {
                cacheJoin.removeCache(executionPlan);
            }
        }

        return joinOpt.optimize(executionPlan, lastLogicalStep);
    }

    public void record(
        OptimizationRecord record,
        boolean            wasBlocked)
        throws TLException {

        // Logged when either join or pushdown optimizations are of interest; the literal 3 is
        // passed as the category in both branches.
        if(record.isOfInterest(OptimizationRecord.JOIN_OPTIMIZATION) ||
            record.isOfInterest(OptimizationRecord.PUSHDOWN_OPTIMIZATION)) {
            if(!wasBlocked) {
                record.onOptimization(
                    "push-join",
                    m_restriction.getLexical(), 3,
                    m_restriction);
            } else {
                record.onBlockedOptimization(
                    "push-join",
                    m_restriction.getLexical(), 3,
                    m_restriction,
                    null);
            }
        }
    }

    public String toString() {
        return       new StringBuffer()
                        .append("Pushed ")
                        .append(m_compare.getLexicalForm().toString())
                        .toString();
    }

    //============================ Data members ================================

    private CacheReference  m_innerProvider;
    private ChildReference
                            m_outerProvider;
    private Restrict        m_restriction;
    private Refinable       m_left, m_right;
    private Refinable       m_context;
    private Compare         m_compare;
    private boolean         m_reversed;

    private final PushdownGroup
                            m_pushdownGroup;
}
