package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.Cached;
import com.drabenix.xquery.plan.physical.pushdown.JoinRestrict;
import com.drabenix.xquery.plan.physical.pushdown.Pushable;

/**
 * A binary pushdown restriction defined by a comparison between two
 * distinct provider nodes over a given set of Queriable instances.
 */

public class JoinRestriction extends PushdownRestriction {

    /**
     * The group supplying the local or-groups of both sides.
     */

    private final PushdownGroup m_pushdownGroup;

    /**
     * Constructs a join restriction within the specified pushdown group.
     */

    public JoinRestriction(PushdownGroup pushdownGroup, Restrict restriction, Refinable context, Provider sequenceLeft, Provider sequenceRight, Compare comparison, boolean isReversed) {
        super(restriction, context, sequenceLeft, sequenceRight, comparison, isReversed);
        m_pushdownGroup = pushdownGroup;
    }

    /**
     * Builds the join restriction and returns it.
     */

    protected Pushable buildBinaryRestriction() {
        assert (m_steps[0] instanceof Refinable) :
            "PushdownRestriction::buildBinaryRestriction(): sequence is not refinable.";

        assert (getContext() instanceof Refinable) :
            "PushdownRestriction::buildBinaryRestriction(): context is not refinable.";

        Refinable context = getContext();
        Refinable leftSequence = (Refinable)m_steps[0];
        Refinable rightSequence = (Refinable)m_steps[1];
        Compare comparison = (Compare)m_steps[2];

        // Follow the left term through its caches down to the uncached step.

        Refinable leftTerm = (Refinable)leftSequence.getBase();
        // The loop stops when getCached returns the same step, which prevents an endless loop on a
        // self-cached term.
        while (leftTerm.isCached()) {
            Provider uncached = ((Cached)leftTerm).getCached(false, null);
            if (leftTerm == uncached) {
                break;
            }
            leftTerm = (Refinable)uncached;
        }

        // Set the proper implicit global group and the proper sequence groups.

        int globalConditionSetId = getGlobalOrGroup();
        // Both sides are mapped into the same global or-group, each under its own queriable index.
        int leftLocalOrGroup = m_pushdownGroup.getLocalGroup(
            leftTerm.getQueriableIndex(),
            globalConditionSetId
        );

        int rightLocalOrGroup = m_pushdownGroup.getLocalGroup(
            ((Provider)rightSequence).getQueriableIndex(),
            globalConditionSetId
        );

        return new JoinRestrict(
            comparison.getLexicalForm(), globalConditionSetId, leftLocalOrGroup, rightLocalOrGroup,
            (Refinable)leftTerm.getOrigin(), context, leftSequence, rightSequence, comparison
        );
    }

}
