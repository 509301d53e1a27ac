package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.Cached;

/**
 * A path-predicate pushdown optimization which localizes a restriction
 * onto a cached step.
 */

public class CacheRestriction extends Optimization {

    /**
     * The cached step over which the restriction is layered.
     */

    private final Cached m_cached;

    /**
     * The restriction to be localized to the cache.
     */

    private final Restrict m_restriction;

    /**
     * Constructs this cache restriction optimization.
     */

    public CacheRestriction(Cached cached, Restrict restriction) {
        assert (cached != null) : "CacheRestriction(): cached is null.";
        assert (restriction != null) : "CacheRestriction(): restriction is null.";
        m_cached = cached;
        m_restriction = restriction;
    }

    /**
     * Returns true if this optimization <b>cannot</b> cannot be "satisifed", or
     * in otherwords if this optimization is <b>not</b> isConcrete.
     */

    public final boolean isProhibitive() {
        // Allowed only when invalidated or when the originating cache provider is shallow.
        return !(m_isInvalidated || m_cached.getOriginator().isShallow());
    }

    /**
     * Executes this optimization.
     */

    public final LogicalStep optimize(ExecutionPlan plan, LogicalStep inserted) {
        CacheProvider provider = m_cached.getOriginator();
        // If the originating provider was removed, the step passed in is returned unchanged and
        // nothing is localized.
        if (!m_isInvalidated && !provider.wasRemoved()) {
            plan.localize(m_restriction, m_cached, provider, true);
            m_cached.layerOver(m_restriction);
            // Returning null signals that the restriction was absorbed into the cache and no step
            // was inserted.
            return null;
        }

        return inserted;
    }

    /**
     * Records this optimization.
     */

    public void record(OptimizationRecord optimizationRecord, boolean blocked) throws TLException {
        if (optimizationRecord.isOfInterest(OptimizationRecord.JOIN_OPTIMIZATION)) {
            if (!blocked) {
                optimizationRecord.onOptimization(
                    "cache-restriction",
                    m_restriction.getLexical(),
                    OptimizationRecord.CACHE_OPTIMIZATION,
                    m_restriction
                );
            }
            else {
                optimizationRecord.onBlockedOptimization(
                    "cache-restriction",
                    m_restriction.getLexical(),
                    OptimizationRecord.CACHE_OPTIMIZATION,
                    m_restriction,
                    null
                );
            }
        }
    }

    /**
     * @see Object#toString
     */

    public String toString() {
        return new StringBuffer().
            append((m_cached.getOriginator().wasRemoved()) ? "Skipped " : "Cache: ").
            append(m_restriction.toString()).
            toString();
    }

}
