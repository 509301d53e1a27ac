package com.drabenix.xquery.optimizer.scheduling;

import com.drabenix.util.Stack;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.Proposition;
import com.drabenix.xquery.plan.logical.Restrict;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that holds scheduling transformation state.
 */
public class SchedulingState
{
    /*
     * private constants
     */
    // scheduling optimizations that have been added
    private final Stack m_restrictions;

    // true if all stored restrictions should be pre-calculated
    private boolean m_preCalculate;

    // keeps track of plansteps and restriction maps to them
    private final Map m_mappings;

    /**
     * Constructor
     */
    public SchedulingState()
    {
        // Optimizations are kept in insertion order so implyPreCalculations can reach every one
        // added so far.
        m_restrictions = new Stack();
        m_preCalculate = false;
        m_mappings = new HashMap();
    }

    /**
     * Causes all precalulations to be done at optimization time rather than
     * running time.
     */
    public final void implyPreCalculations()
    {
        m_preCalculate = true;

        // Switches every stored optimization; ones added later are switched in add().
        for (int i = 0, size = m_restrictions.getSize(); i < size; ++i)
        {
            ((SchedulingOptimization) m_restrictions.peek(i)).preCalculate();
        }
    }

    /**
     * Gets whether the current scheduling state has scheduling optimizations in it
     * at this point in time.
     *
     * @return true if there are optimizations in this scheduling state, false otherwise.
     */
    public final boolean containsSchedulingOptimizations()
    {
        return !m_restrictions.isEmpty();
    }

    /**
     * Resets this scheduling state to it default state.
     */
    public final void reset()
    {
        m_restrictions.clear();
        // The step-to-set mappings are kept across a reset.
        m_preCalculate = false;
    }

    /**
     * Adds an optimization to this state.
     *
     * @param schedulingOptimization The optimization to add to the state.
     * @assert schedulingOptimization is not null.
     */
    public final void add(SchedulingOptimization schedulingOptimization)
    {
        assert schedulingOptimization != null :
                "SchedulingState::add(): schedulingOptimization is null.";

        // push this thing to the stack
        m_restrictions.push(schedulingOptimization);

        // Keeps newly added optimizations consistent with an earlier implyPreCalculations call.
        if (m_preCalculate)
        {
            schedulingOptimization.preCalculate();
        }
    }

    /**
     * Obtains the set of restrictions for a given plan step.
     *
     * @param planStep Plan step to get set of restrictions for.
     * @return The set of restrictions.
     * @assert planStep is not null.
     */
    public final com.drabenix.xquery.optimizer.RestrictionSet getRestrictionsFor(PlanStep planStep)
    {
        assert planStep != null : "SchedulingState::getRestrictionsFor(): planStep is null.";

        // Returns null for a step that was never associated.
        return (com.drabenix.xquery.optimizer.RestrictionSet) m_mappings.get(planStep);
    }

    /**
     * Associates a step with a restriction.
     *
     * @param planStep    The step that now owns the restrction.
     * @param restriction The restriction that is owned.
     * @assert planStep is not null.
     * @assert restriction is not null.
     */
    public final void associate(PlanStep planStep, Restrict restriction)
    {
        assert planStep != null : "SchedulingState::associate(): planStep is null.";
        assert restriction != null : "SchedulingState::associate(): restriction is null.";

        // get the restrictions for this thing
        com.drabenix.xquery.optimizer.RestrictionSet restrictionSet =
                (com.drabenix.xquery.optimizer.RestrictionSet) m_mappings.get(planStep);

        if (restrictionSet == null)
        {
            restrictionSet = new com.drabenix.xquery.optimizer.RestrictionSet();
            // Sets are created lazily, on the first restriction associated with a step.
            m_mappings.put(planStep, restrictionSet);
        }

        // add this restriction to the restriction set
        restrictionSet.add(restriction);
    }

    /**
     * Disassociates a restriction from a plan step.
     *
     * @param planStep    The step that owns the restrction.
     * @param restriction The restriction that is owned.
     * @assert planStep is not null.
     * @assert restriction is not null.
     */
    public final void disassociate(PlanStep planStep, Proposition restriction)
    {
        assert planStep != null : "SchedulingState::disassociate(): planStep is null.";
        assert restriction != null : "SchedulingState::disassociate(): restriction is null.";

        com.drabenix.xquery.optimizer.RestrictionSet restrictionSet =
                (com.drabenix.xquery.optimizer.RestrictionSet) m_mappings.get(planStep);

        // A missing set is tolerated and nothing is removed.
        if (restrictionSet != null)
        {
            restrictionSet.remove(restriction);
        }
    }
}
