package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Exists;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.join.CacheJoin;
import com.drabenix.xquery.plan.physical.join.HashOptions;

import java.util.Iterator;

/**
 * A hash-join optimization over a cache join.
 */

public class HashJoinOptimization extends Optimization {

    /**
     * Queriable instance which provides a symantic container
     * for this optimizaton.
     */

    private final Queriable m_queriable;

    /**
     * The provider to be hashed.
     */

    protected final Provider m_toBeHashed;

    /**
     * the restriction over the relationship.
     */

    protected final Restrict m_restriction;

    /**
     * The provider to be used in the keyed comparison.
     */

    protected final Provider m_toBeMatched;

    /**
     * The keyed comparison.
     */

    protected final Compare m_comparison;

    /**
     * A reference to originating hash-join optimization.
     */

    protected HashJoinOptimization m_originator;

    /**
     * True if this join has been optimized.
     */

    protected boolean m_isOptimized;

    /**
     * The distincting identifier for this join optimization.
     */

    private CharArrayReference m_identity;

    /**
     * the CacheJoin instance to which this oputimization pertains.
     */

    protected CacheJoin m_cacheJoin;

    /**
     * True of the identity is globally infomred.
     */

    protected boolean m_isGlobal;

    /**
     * Constructs a hash-join optimization.
     */

    public HashJoinOptimization(
        Queriable queriable,
        CacheProvider cacheJoin,
        Provider toBeHashed,
        Restrict restriction,
        Provider toBeMatched,
        Compare comparison) {

        m_queriable = queriable;
        m_cacheJoin = (CacheJoin)cacheJoin;
        m_toBeHashed = toBeHashed;
        m_restriction = restriction;
        m_toBeMatched = toBeMatched;
        m_comparison = comparison;

        // Since this is not a shared optimization, it can immediately
        // be marked as optimized since this optimization _is_ the original
        // optimization and the basis for all degenerates.

        m_isOptimized = true;
    }

    /**
     * Returns true if this optimization <b>cannot</b> cannot be "satisifed", or
     * in otherwords if this optimization is not <b>isConcrete</b>.
     */

    public boolean isProhibitive() {
        return !m_isInvalidated;
    }

    /**
     * Executes this optimization.
     */

    public LogicalStep optimize(ExecutionPlan plan, LogicalStep lastLogicalStep) {
        CacheJoin cacheJoin = getCacheJoin();
        CacheJoin originator = (CacheJoin)getOriginator();
        HashOptions options = new HashOptions(m_identity, this.isShallow(), m_isGlobal);
        // The originator is passed only when it differs from this join; passing null means this
        // join is the original.
        m_isOptimized = cacheJoin.hashOptimize(
            (cacheJoin != originator) ? originator : null,
            m_toBeHashed, m_toBeMatched, (PhysicalStep)m_restriction.next(), m_restriction.getLexical(), m_comparison, options
        );

        // If this is a local join that must be shallow cached then depromote
        // all the cached values.

        if (m_isOptimized) {

            // A null identity means identify() was never built, and shallow depromotion is skipped
            // in that case.
            if (this.isShallow() && (m_identity != null)) {
                CacheReference reference = (CacheReference)m_toBeHashed;
                // The iterator is never advanced, so this loop relies on plan.replace emptying
                // reference.references(); otherwise it does not end.
                for(Iterator iterator = reference.references() ; iterator.hasNext() ; ) {
                    Provider replace = reference.getCached(true, null);
                    replace.notifyAdded();
                    plan.replace(reference, replace);
                }
            }

            // When the restriction precedes the join, the join is replaced by an indirect, the
            // restriction is moved one scope deeper before it, and an existence test is added
            // after it.
            if (m_restriction.precedes(m_cacheJoin)) {
                plan.replace(m_cacheJoin, new Indirect(m_cacheJoin.getProvider(), true));
                int scope = m_restriction.getScope();
                plan.insertBefore(m_cacheJoin, m_restriction, scope + 1);
                plan.insertAfter(
                    new Exists(m_cacheJoin.getLexicalForm(), true, m_cacheJoin),
                    m_cacheJoin
                );

                // Insert a new restriction in front of the cache join.

                lastLogicalStep = new Restrict(
                    m_restriction.getGroup(),
                    m_restriction.getContextStep(),
                    m_restriction.isPathPredicate(),
                    m_restriction.getLexical()
                );
                // The fresh restriction takes the original's outer scope so that the group keeps a
                // restriction in front of the join.
                plan.insertBefore(lastLogicalStep, m_cacheJoin, scope);
            }

            doOptimization(plan, cacheJoin);
        }

        // The plan must still validate after the edits; the returned step is either the original
        // or the new restriction.
        assert plan.isValid();
        return lastLogicalStep;
    }

    /**
     * Records this optimization.
     */

    public void record(OptimizationRecord optimizationRecord, boolean blocked) throws TLException {

        if (optimizationRecord.isOfInterest(OptimizationRecord.JOIN_OPTIMIZATION)) {
            if (!blocked) {
                optimizationRecord.onOptimization(
                    "hash-join",
                    m_restriction.getLexical(),
                    OptimizationRecord.JOIN_OPTIMIZATION,
                    m_restriction
                );
            }
            else {
                optimizationRecord.onBlockedOptimization(
                    "hash-join",
                    m_restriction.getLexical(),
                    OptimizationRecord.JOIN_OPTIMIZATION,
                    m_restriction,
                    null
                );
            }
        }
    }

    /**
     * Shares this optimization with the specified originating optimization.
     */

    public final void shareWith(HashJoinOptimization originator) {
        m_originator = originator;
    }

    /**
     * Returns the identity of this optimization, building it on first use.
     */

    public final CharArrayReference identify() {
        // The identity is built once; without a queriable it stays null and is retried on each
        // call.
        if ((m_identity == null) && (m_queriable != null)) {
            m_identity = constructIdentifier(new UnsyncStringBuffer());
        }

        return m_identity;
    }

    /**
     * Sets that this identity is globally informed.
     */

    public final void markGloballyAware() {
        m_isGlobal = true;
    }


    /**
     * @see Object#toString
     */

    public String toString() {
        return new StringBuffer().
            append("hash: ").
            append(m_restriction.toString()).
            toString();
    }

    /**
     * Returns true if this join cannot be globally cached.
     */

    protected boolean isShallow() {
        return false;
    }

    /**
     * Localizes the restriction over the specified cache join.
     */

    protected void doOptimization(ExecutionPlan plan, CacheJoin originator) {
        plan.localize(m_restriction, null, originator, false);
    }

    /**
     * Returns true if this optimization is above a shared optimization.
     */

    protected boolean isShared() {
        return (m_originator != null) && m_originator.isOptimized();
    }

    /**
     * Returns the original join optimization instance in the shared relationship.
     */

    protected CacheProvider getOriginator() {
        return (m_originator != null) ?
            m_originator.getOriginator() :
            getCacheJoin();
    }

    /**
     * Returns the cache join instance that this optimization was
     * derived from. The returned instance may be a degenerate optimized
     * away by another occurrence.
     */

    protected CacheJoin getCacheJoin() {
        return m_cacheJoin;
    }

    /**
     * Returns true if this optimization was "run".
     */

    protected final boolean isOptimized() {
        return m_isOptimized;
    }

    /**
     * Builds the identity from the queriable URI and the handles of the
     * included nodes of the cache join and of the hashed provider.
     */

    protected CharArrayReference constructIdentifier(UnsyncStringBuffer identity) {
        identity.append(m_queriable.getURI());
        identity.append('#');
        // The "##" markers separate the URI, the join's node handles and the hashed provider's
        // node handles, so sections do not run together.
        identity.append('#');

        for(Iterator iterator = getCacheJoin().getIncluded().orderedIterator() ; iterator.hasNext() ; ) {
            int index = ((MetaReference)iterator.next()).getHandle();
            // Each handle is stored as one char, so handles above 65535 would be truncated.
            assert (index <= 65535) : "HashJoinOptimization::identify(): node index too large?";
            identity.append((char)index);
        }

        identity.append('#');
        identity.append('#');

        for(Iterator iterator = ((Refinable)m_toBeHashed).getIncluded().orderedIterator() ; iterator.hasNext() ; ) {
            // The hashed side takes handles through getMetaNode(), unlike the join side, which
            // reads them from the reference directly.
            int index = ((MetaReference)iterator.next()).getMetaNode().getHandle();
            assert (index <= 65535) : "HashJoinOptimization::identify(): node index too large?";
            identity.append((char)index);
        }

        return identity;
    }

}
