/*
 * Collects pushdown candidates during a walk of the logical plan and decides when they must all be
 * invalidated. A bit mask records which of the two layers, cache and queriable, still has every
 * step pushed. notPushed clears bits, and when a step in an or-group leaves no layer complete,
 * every pending candidate is invalidated. tripleSource does the same once more than two distinct
 * sources are seen, and areJoinable keeps a list that pairs each cache join with one document.
 * reset restores the mask, candidates, join list and sources between uses.
 */
package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.util.Stack;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.RestrictionProfile;
import com.drabenix.xquery.plan.physical.LoadDocument;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.join.CacheJoin;

import java.util.ArrayList;
import java.util.Iterator;

public class PushdownState {

    //=================================================================
    //
    // Interface
    //
    //=================================================================

    public final void invalidateRestrictions() {
        // Popping empties the stack, so a later call only affects candidates added afterwards.
        while(!m_restrictions.isEmpty()) {
            ((Optimization)m_restrictions.pop()).invalidate();
        }
    }


    /**
     * @param   pushdownCandidate   An optimization step.
     * @param   layer               The layer on which the pushdown_state
     *                              test should be applied.
     */
    public final void addPushdownCandidate( Optimization pushdownCandidate,
                                            int layer) {
        assert(pushdownCandidate != null)
            : "Level2OptimizerData::addPushdownCandidate(): "+
            "pushdownRestriction is null.";

        m_restrictions.push(pushdownCandidate);

        // A queriable-layer candidate ANDs the mask with that layer: the full mask 0x03 becomes
        // 0x02, clearing the cache bit. Any other layer must come with a HashJoinOptimization and
        // only marks hash use.
        if(layer == QUERIABLE_LAYER) {
            m_wasPushDownComplete &= layer;
        } else {
            assert(pushdownCandidate instanceof HashJoinOptimization)
                : "PushdownState::addPushdownCandidate.";
            m_usesHash = true;
        }
    }


    public boolean usesHash() {
            return m_usesHash;
    }


    public final boolean wasPushDownComplete(int layer) {
        return 0 != (m_wasPushDownComplete & layer);
    }


    public final void reset() {
        // m_usesHash and m_prohibitivePosition are not cleared here.
        m_wasPushDownComplete   = CACHE_LAYER | QUERIABLE_LAYER;
        m_restrictions.clear();
        m_firstJoin             = null;
        m_source1               = null;
        m_source2               = null;
        m_tooManySources        = false;
    }

    /**
     * Called when walking the logical plan just for the current step. The
     * step was not pushed down to layer <i>layer</i>.
     * @param   restriction     A restriction.
     * @param   layer           The layer on which the pushdown_state
     *                          test should be applied.
     */
    public final void notPushed(RestrictionProfile restriction, int layer) {
        // Example: from 0x03, notPushed at the cache layer leaves 0x02, and then at the queriable
        // layer leaves 0. Only at that point does a restriction in a non-zero or-group invalidate
        // all candidates.
        m_wasPushDownComplete &= ~layer;

        if(restriction.getOrGroup() != 0) {
            if(m_wasPushDownComplete == 0) {
                invalidateRestrictions();
            }
        }


        // Once set, the position flag stays true; reset does not clear it.
        if(!m_prohibitivePosition && restriction.containsPositionTest()) {
            m_prohibitivePosition = true;
        }
    }


    public final boolean isPositionProhibitive() {
        return m_prohibitivePosition;
    }


    public boolean areJoinable( Provider provider,
                                CacheReference cacheReference) {

        // Returns false only when this cache join was seen before with a different document. The
        // first pair starts the list, and later new pairs are appended.
        if(m_firstJoin != null) {
            return(m_firstJoin.check(
                (LoadDocument)provider.getOrigin(),
                (CacheJoin)cacheReference.getOriginator()));
        }

        m_firstJoin = new Join( (LoadDocument)provider.getOrigin(),
                                (CacheJoin)cacheReference.getOriginator());

        return true;
    }


    /**
     * Records the sources seen so far; once more than two distinct sources
     * appear and the or-group is positive, all restrictions are invalidated.
     */
    public boolean tripleSource( ArrayList sources,
                                 int orGroupId) {
        if(!m_tooManySources) {
            if(sources.size() > 0) {
                Iterator iterator = sources.iterator();
                while(iterator.hasNext()) {
                    Source source = (Source) iterator.next();
                    // Sources are compared by identity. The first two distinct ones fill m_source1
                    // and m_source2; a third distinct one sets m_tooManySources, which stays set
                    // until reset and skips this scan on later calls.
                    if (source != m_source1) {
                        if (m_source1 == null) {
                            m_source1 = source;
                        } else if (source != m_source2) {
                            if (m_source2 != null) {
                                m_tooManySources = true;
                            }
                            else m_source2 = source;
                        }
                    }
                }
            }
        }
        // Invalidation needs a positive or-group id; with id 0, too many sources only sets the
        // flag and false is returned.
        if(m_tooManySources && orGroupId > 0) {
            invalidateRestrictions();
            return true;
        }
        return false;
    }




    //=================================================================
    //
    // Constants
    //
    //=================================================================

    public static final int CACHE_LAYER                 = 0x01,
                            QUERIABLE_LAYER             = 0x02;

    //=================================================================
    //
    // Members
    //
    //=================================================================

    protected final Stack   m_restrictions              = new Stack();

    protected int           m_wasPushDownComplete       =
                                CACHE_LAYER | QUERIABLE_LAYER;

    private boolean         m_prohibitivePosition       = false;

    /**
     * Singly linked list of document and cache-join pairs, keyed by the identity of the cache
     * join; check walks it recursively.
     */
    static class Join {
        private Join     (LoadDocument independent, CacheJoin dependent) {
            m_independent = independent;
            m_dependent   = dependent;
        }

        protected boolean check(LoadDocument independent,
                                CacheJoin dependent) {
                                    // Check if this is the same join.
            if(m_dependent == dependent) {
                return m_independent == independent;
            }

                                    // Search list of joins.
            if(m_next != null) {
                return m_next.check(independent, dependent);
            }

                                    // Not found -> so append in list.
            m_next = new Join(independent, dependent);
            return true;
        }


        private LoadDocument    m_independent;
        private CacheJoin   m_dependent;
        private Join        m_next;
    }

    private Join            m_firstJoin;

    private boolean         m_usesHash                  = false;

    private Source          m_source1, m_source2;

    private boolean         m_tooManySources            = false;
}
