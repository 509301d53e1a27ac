/*
 * A shallow variant of the hash-join optimization. It reuses the inherited hash-join rewrite but
 * first uncaches the affected cache join, answers true to isShallow, and prefixes both its
 * identifier and its text form to tell it apart from the plain variant.
 */
package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.join.CacheJoin;

public class ShallowHashJoinOptimization extends HashJoinOptimization {

    //========================== Constructors ==================================

    public ShallowHashJoinOptimization(
        Queriable queriable,
        CacheProvider innerCacheJoin,
        Provider toBeHashed,
        Restrict restriction, Provider toBeMatched,
        Compare compare) {
        super(queriable, innerCacheJoin,
                toBeHashed,
                restriction,
                toBeMatched,
                compare);
    }

    //========================== Operations ====================================

    public void record(
        OptimizationRecord  record,
        boolean             wasBlocked)
        throws TLException {
        // Logged only when join optimizations are of interest, under the name shallow-hash-join;
        // m_restriction comes from the superclass.
        if(record.isOfInterest(OptimizationRecord.JOIN_OPTIMIZATION)) {
            if(!wasBlocked) {
                record.onOptimization(
                    "shallow-hash-join", m_restriction.getLexical(),
                    OptimizationRecord.JOIN_OPTIMIZATION, m_restriction);
            } else {
                record.onBlockedOptimization(
                    "shallow-hash-join", m_restriction.getLexical(),
                    OptimizationRecord.JOIN_OPTIMIZATION, m_restriction, null);
            }
        }
    }

    public String toString() {
        return new StringBuffer().append("Shallow")
                                    .append(super.toString())
                                    .toString();
    }


    //========================== Overrides =====================================

    protected boolean isShallow() {
        return true;
    }


    protected void doOptimization(
        ExecutionPlan   executionPlan,
        CacheJoin       cacheJoin) {


        // The cache join is uncached before the inherited rewrite runs, so the superclass works on
        // the plan after uncaching.
        cacheJoin.uncache(executionPlan);

        super.doOptimization(executionPlan, cacheJoin);
    }


    protected CharArrayReference constructIdentifier(UnsyncStringBuffer id) {
        // The prefix is written into the buffer before the superclass adds its part, so the
        // identifier starts with shallow:.
        id.append("shallow:");
        return super.constructIdentifier(id);
    }


}
