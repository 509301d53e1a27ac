package com.drabenix.xquery.optimizer.scheduling;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.optimizer.Optimization;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Proposition;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.logical.RestrictionGroup;
import com.drabenix.xquery.plan.logical.Temp;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.Iterator;

/**
 * Optimization that reschedules or pre-calculates a restriction.
 */
public class SchedulingOptimization extends Optimization
{
    // static constants
    public static final int PRECALCULATION = 0;
    /**
     * These values select the branch in optimize; profileOwner maps the plain kinds to their
     * interleaved ones.
     */
    public static final int RESCHEDULING = 1;
    public static final int INTERLEAVED_PRECALCULATION = 2;
    public static final int INTERLEAVED_RESCHEDULING = 3;
    // protected constants
    // the scheduling state this is a part of
    protected final SchedulingState m_schedulingState;
    // the step that owns the restrictor
    protected final PlanStep m_owner;
    // the restriction to reschedule
    protected final Restrict m_reschedule;
    // type of scheduling
    protected int m_schedulingType;
    // restrictions that need to be CLONED
    protected com.drabenix.xquery.optimizer.RestrictionSet m_originator;

    /**
     * Constructor
     *
     * @param schedulingState The scheduling state this belongs to.
     * @param owner           The owner of the restriction group.
     * @param reschedule      The restriction to reschedule.
     * @param originator      The step that is causing this restriction to
     *                        be rescheduled.
     * @assert schedulingState != null.
     * @assert reschedule != null.
     */
    public SchedulingOptimization(SchedulingState schedulingState, PlanStep owner,
                                  Restrict reschedule, PlanStep originator)
    {
        assert schedulingState != null : "SchedulingOptimization(): schedulingState is null.";
        assert reschedule != null : "SchedulingOptimization(): reschedule is null.";

        m_schedulingState = schedulingState;
        m_owner = owner;
        m_reschedule = reschedule;
        // The originator must not be null, since getRestrictionsFor asserts it; the result can be
        // null if it owns no set yet.
        m_originator = schedulingState.getRestrictionsFor(originator);
        m_schedulingType = RESCHEDULING;
    }

    /**
     * Get string describing this scheduling optimization.
     *
     * @return String describing this optimization.
     */
    public String toString()
    {
        return new StringBuffer().append("Moved ")
               .append(m_reschedule.toString()).toString();
    }

    /**
     * Answer whether this optimization is locally prohibitive to performance.
     *
     * @return Always false.
     */
    public boolean isProhibitive()
    {
        return false;
    }

    /**
     * Perform the optimization.
     *
     * @param executionPlan The plan being optimized.
     * @param logicalStep   Step being optimized.
     * @return Reference to the next step to be optimized.
     * @assert executionPlan != null.
     * @assert logicalStep != null.
     */
    public LogicalStep optimize(ExecutionPlan executionPlan, LogicalStep logicalStep)
    {
        // Must run before the switch so an owner with more than one or-group takes the interleaved
        // path.
        profileOwner();

        switch (m_schedulingType)
        {
        case PRECALCULATION:
            logicalStep = preCalculate(executionPlan, logicalStep);
            break;
        case RESCHEDULING:
            logicalStep = reschedule(executionPlan, logicalStep);
            break;
        case INTERLEAVED_PRECALCULATION:
            logicalStep = interleavedPreCalculate(executionPlan, logicalStep);
            break;
        case INTERLEAVED_RESCHEDULING:
            logicalStep = interleavedReschedule(executionPlan, logicalStep);
            break;
        default:
            throw new UnsupportedOperationException("Unrecognized scheduling type.");
        }

        // The restriction is associated with the owner after every branch, even when a branch
        // already did so, so it can appear twice in the owner's set.
        m_schedulingState.associate(m_owner, m_reschedule);

        return logicalStep;
    }

    /**
     * Write this optimization to the given sink.
     *
     * @param optimizationRecord Destination for this optimization.
     * @param isBlocked          True if this optimization was blocked from taking place,
     *                           false if it was actually performed.
     * @throws TLException If the optimization was unable to be written to the
     *                     given destination.
     */
    public void record(OptimizationRecord optimizationRecord, boolean isBlocked)
            throws TLException
    {
        // RESTRUCTURE_OPTIMIZATION is used for both the interest check and the reported event.
        if (optimizationRecord.isOfInterest(OptimizationRecord.RESTRUCTURE_OPTIMIZATION))
        {
            if (isBlocked)
            {
                optimizationRecord.onBlockedOptimization("reschedule", m_reschedule.getLexical(),
                                                         OptimizationRecord.RESTRUCTURE_OPTIMIZATION, m_reschedule, null);
            }
            else
            {
                optimizationRecord.onOptimization("reschedule", m_reschedule.getLexical(),
                                                  OptimizationRecord.RESTRUCTURE_OPTIMIZATION, m_reschedule);
            }
        }
    }

    /**
     * Turns this optimization into a precalulation optimization at optimization
     * time.
     */
    public final void preCalculate()
    {
        // Called by SchedulingState when precalculation is implied; profileOwner may still turn
        // this into INTERLEAVED_PRECALCULATION.
        m_schedulingType = PRECALCULATION;
    }

    /**
     * Performs re-scheduling.
     *
     * @param executionPlan Plan to reschedule in.
     * @param logicalStep   Step being optimized.
     * @return The logical step being optimized.
     */
    protected LogicalStep reschedule(ExecutionPlan executionPlan, LogicalStep logicalStep)
    {
        // update schedulinig state
        m_schedulingState.disassociate(m_reschedule.getContextStep().getActual(), m_reschedule);
        // The owner's set is fetched after this association, so it is never null in the branch
        // below unless the association failed.
        m_schedulingState.associate(m_owner, m_reschedule);

        com.drabenix.xquery.optimizer.RestrictionSet restrictionSet = m_schedulingState.getRestrictionsFor(m_owner);

        if (restrictionSet != null)
        {
            if (m_reschedule.isPathPredicate())
            {
                if (restrictionSet.isMixed())
                {
                    restrictionSet.allIgnoreStack(true);
                }
            }
            else
            {
                if (restrictionSet.isMixed())
                {
                    // Found before the move so the target is computed from the plan as it stood.
                    PlanStep afterPredicate = findStepAfterPredicate(m_owner);
                    restrictionSet.allIgnoreStack(false);

                    executionPlan.moveToAfter(m_reschedule, afterPredicate);
                    // Assumes a path predicate exists in a mixed set; a mixed set always saw one,
                    // so this is non-null.
                    restrictionSet.getFirstPathPredicate().considerStack(true);
                    m_reschedule.considerStack(true);
                }
                else
                {
                    // move the restriction
                    executionPlan.moveToAfter(m_reschedule, m_owner);

                    // indicate that the restriction doesn't need to consider the stack,
                    // but the highest one on the collection does
                    restrictionSet.allIgnoreStack();
                    // Reset after allIgnoreStack since the rescheduled restriction may itself be a
                    // head that was just set to ignore the stack.
                    m_reschedule.considerStack(true);
                }
            }
        }
        else
        {
            // the owner has no restriction set, so just move the restriction
            executionPlan.moveToAfter(m_reschedule, m_owner);
        }

        // The step being optimized is returned unchanged, so optimization continues from the same
        // place.
        return logicalStep;
    }

    /**
     * Performs interleaved re-scheduling, used when the owner has more than
     * one or-group.
     *
     * @param executionPlan Plan to reschedule in.
     * @param logicalStep   Step being optimized.
     * @return The logical step being optimized.
     */
    protected LogicalStep interleavedReschedule(ExecutionPlan executionPlan,
                                                LogicalStep logicalStep)
    {
        com.drabenix.xquery.optimizer.RestrictionSet restrictionSet = m_schedulingState.getRestrictionsFor(m_owner);

        assert restrictionSet != null :
               "SchedulingOptimization::interleavedReschedule(): restriction set must be present.";

        // In a mixed set the restriction goes after the owner's path predicates, otherwise right
        // after the owner.
        PlanStep dependent = restrictionSet.isMixed()
                             ? findStepAfterPredicate(m_owner)
                             : m_owner;

        // With an empty originator set nothing is moved or recorded.
        if (m_originator != null && !m_originator.isEmpty())
        {
            // A single or-group can be moved directly and cloned per later group; several need a
            // cross product of precalculations.
            if (m_originator.countOrGroups() <= 1)
            {
                // get rid of the restriction
                m_schedulingState.disassociate(m_reschedule.getContextStep().getActual()
                                               , m_reschedule);
                m_schedulingState.associate(m_owner, m_reschedule);

                // make sure we don't have a branch
                assert m_reschedule.getOrGroup() == 0 :
                        "SchedulingOptimization::interleavedReschedule(): or-group not zero and we're not merging sets!";

                // don't lose optimization -- everything it might have relied on has now
                // migrated up
                restrictionSet.allIgnoreStack(false);

                // consider the member restrictions
                m_reschedule.considerStack(true);

                // move the thing down
                executionPlan.moveToAfter(m_reschedule, dependent);

                // Each later or-group gets its own clone placed just before its first restriction,
                // so every branch sees the restriction.
                Restrict next = nextOrGroup(m_reschedule);
                RestrictionGroup orGroup;

                // clone the restriction in front of each following or-group
                while (next != null)
                {
                    orGroup = next.getGroup();
                    executionPlan.moveToAfter(cloneRestriction(m_reschedule,
                                                               orGroup),
                                              next.previous());

                    next = nextOrGroup(next);
                }
            }
            else
            {
                // don't lose optimization -- everything it might have relied on has now
                // migrated up
                m_originator.allIgnoreStack();

                // Starts a fresh or-group sequence; nextOrGroup below hands out the following
                // ones.
                RestrictionGroup orGroup = executionPlan.resetOrGroup();
                Stack toBeAdded = new Stack();

                Restrict last = null;
                boolean extrapolate = false;
                Restrict reschedule;
                Restrict instance;

                // go over all the retsrictions
                for (Iterator i = m_originator.iterator(true); i.hasNext();)
                {
                    // construct a pre-calculation restriction
                    reschedule = constructPreCalculation(executionPlan, (Restrict) i.next());
                    // The first originator group uses the owner's existing restrictions; later
                    // ones clone the previous layer, building every combination.
                    instance = null;

                    // place a copy after each restriction of the owner's set
                    for (Iterator j = restrictionSet.iterator(!extrapolate); j.hasNext();)
                    {
                        // if we can extrapolate in groups
                        if (extrapolate)
                        {
                            // take the last restriction we found and
                            // clone it, and use it as a baseline for the next
                            // level in the tree
                            instance = cloneRestriction((Restrict) j.next(), orGroup);

                            // Each clone goes after the previous precalculated restriction so the
                            // branches chain in order.
                            executionPlan.moveToAfter(instance, last);
                            reschedule.reassociate(orGroup);
                        }
                        else
                        {
                            instance = (Restrict) j.next();
                        }

                        // move it to the optimal plan location
                        executionPlan.moveToAfter(reschedule, instance);
                        // Added to the owner's set only after all iteration, since adding during
                        // iteration would change what the iterators return.
                        toBeAdded.push(reschedule);

                        // again attampt to extrapolate
                        orGroup = executionPlan.nextOrGroup();
                        last = reschedule;

                        // if we're going to get a restriction at all, clone it
                        if (j.hasNext())
                        {
                            reschedule = cloneRestriction(reschedule, orGroup);

                            // make sure the plan is not filthy
                            assert executionPlan.isValid();
                        }
                    }

                    // from now on, we're extrapolating
                    extrapolate = true;
                }

                while (!toBeAdded.isEmpty())
                {
                    restrictionSet.add((Restrict) toBeAdded.pop());
                }

                // The originator's restrictions have all been turned into precalculations, so its
                // set is emptied.
                m_originator.clear();
            }
        }

        return logicalStep;
    }

    /**
     * Moves the steps of the given restriction into a pre-calculated temp, and
     * replaces the restriction's steps with an indirect to it.
     *
     * @param executionPlan  The plan being optimized.
     * @param restriction    The restriction that needs to have an assumed-value version
     *                       created.
     * @return The given restriction.
     * @assert restriction != null.
     */
    protected Restrict constructPreCalculation(ExecutionPlan executionPlan, Restrict restriction)
    {
        assert restriction != null : "SchedulingOptimization::constructPreCalculation(): restriction is null.";

        Temp temp = new Temp();
        // The entry point must be a Provider, or the cast throws ClassCastException.
        Provider provider = (Provider) restriction.getEntryPoint();

        // use steps on input
        temp.assumeStepsOf(restriction);

        // consumes and marks as ignorable
        Consume consume = new Consume(provider, true);
        // The consume is appended after the assumed steps so it is the temp's last step.
        temp.append(consume);
        temp.markIgnorable();

        // insert after the owner
        executionPlan.insertAfter(temp, m_owner, 0);

        // now, store that consume in the restriction as an indirect
        restriction.replaceAllWith(provider.indirect(InputMode.NAVIGATE_CONTENT, 12, true));

        // Returns the same restriction, now reading from the temp through the indirect.
        return restriction;
    }

    /**
     * Perform precalculation.
     *
     * @param executionPlan Plan being optimized.
     * @param logicalStep   Step at which this optimization took place.
     * @return The just-inserted temp that was created as a replacement for the
     *         step being calculated at optimization time.
     * @assert executionPlan != null.
     * @assert logicalStep != null.
     */
    protected LogicalStep preCalculate(ExecutionPlan executionPlan, LogicalStep logicalStep)
    {
        // create a temp with the dependent steps copied
        Temp temp = new Temp();
        // Read before assumeStepsOf, which takes over the restriction's steps.
        Provider provider = (Provider) m_reschedule.getEntryPoint();

        // use steps on input
        temp.assumeStepsOf(m_reschedule);

        // consumes and marks as ignorable
        Consume consume = new Consume(provider, true);
        temp.append(consume);
        // Unlike the interleaved version, this temp is marked ignorable.
        temp.markIgnorable();

        // now, store that consume in the restriction as an indirect
        m_reschedule.replaceAllWith(provider.indirect(InputMode.NAVIGATE_CONTENT, 12, true));

        // insert after the owner
        executionPlan.insertAfter(temp, m_owner, 0);

        // Returning the temp makes optimization continue from the new step.
        return temp;
    }

    /**
     * Generates all pre-calculations for a step.
     *
     * @param executionPlan The plan being optimized.
     * @param logicalStep   Step being optimized.
     * @return The just-created temp.
     */
    protected LogicalStep interleavedPreCalculate(ExecutionPlan executionPlan, LogicalStep logicalStep)
    {
        // build the temporary
        Temp temp = new Temp();
        Provider provider = (Provider) m_reschedule.getEntryPoint();
        temp.assumeStepsOf(m_reschedule);

        Consume consume = new Consume(provider, true);

        temp.append(consume);

        // replace the restriction's steps with an indirect to the consume
        m_reschedule.replaceAllWith(provider.indirect(InputMode.NAVIGATE_CONTENT, 12, true));

        // insert after
        executionPlan.insertAfter(temp, m_owner, 0);

        // This temp is not marked ignorable, unlike in the other precalculation paths.
        return temp;
    }

    /*
     * Switches to an interleaved type if the owner has more than one or-group.
     */
    protected void profileOwner()
    {
        com.drabenix.xquery.optimizer.RestrictionSet restrictionSet = m_schedulingState.getRestrictionsFor(m_owner);

        if (restrictionSet != null && restrictionSet.countOrGroups() > 1)
        {
            // Any type other than RESCHEDULING, including one already interleaved, becomes
            // INTERLEAVED_PRECALCULATION.
            m_schedulingType = m_schedulingType == RESCHEDULING
                               ? INTERLEAVED_RESCHEDULING
                               : INTERLEAVED_PRECALCULATION;
        }
    }

    /*
     * Finds the step after all preceeding path-predicates.
     */
    protected PlanStep findStepAfterPredicate(PlanStep planStep)
    {
        assert planStep != null : "SchedulingOptimization::findStepAfterPredicate(): planStep is null.";

        // skip non-logical steps and path-predicate propositions
        PlanStep result;

        for (result = planStep.next(); result != null; result = result.next())
        {
            if (!result.isLogical())
            {
                continue;
            }

            LogicalStep logicalStep = (LogicalStep) result;

            // Step type 4 is treated as a Proposition; only path-predicate propositions are
            // skipped.
            if (logicalStep.getStepType() == Logical.RESTRICT &&
                ((Proposition) logicalStep).isPathPredicate())
            {
                continue;
            }

            break;
        }

        // A step must follow the path predicates, or result.previous() below throws on null.
        assert result != null :
               "SchedulingOptimization::findStepAfterPredicate(): result should not be null!";

        // Returns the last skipped step, the point after which new steps go.
        return result.previous();
    }

    /*
     * Finds the next restriction in the plan that has a
     * higher or-group.
     */
    protected Restrict nextOrGroup(Restrict restriction)
    {
        assert restriction != null : "SchedulingOptimization::nextOrGroup(): restriction is null.";

        Restrict next = null;
        int orGroup = restriction.getOrGroup();

        for (PlanStep cursor = restriction.next(); cursor != null; cursor = cursor.next())
        {
            if (cursor.isLogical())
            {
                LogicalStep logicalStep = (LogicalStep) cursor;

                if (logicalStep.getStepType() == Logical.RESTRICT)
                {
                    Proposition proposition = (Proposition) logicalStep;

                    // The first proposition with a higher or-group is cast to Restrict, so it must
                    // be one.
                    if (proposition.getOrGroup() > orGroup)
                    {
                        next = (Restrict) cursor;
                        break;
                    }
                }
            }
        }

        // Null means no later or-group follows in the plan.
        return next;
    }

    /*
     * Clones the given restriction
     */
    protected Restrict cloneRestriction(Restrict restriction, RestrictionGroup restrictionGroup)
    {
        assert restriction != null : "SchedulingOptimization::cloneRestriction(): restriction is null.";
        assert restrictionGroup != null : "SchedulingOptimization::cloneRestriction(): restrictionGroup is null.";

        // construct the nested structure
        Restrict clone =
                new Restrict(restrictionGroup, (Provider) m_owner,
                             restriction.isPathPredicate(), restriction.getLexical());

        Provider indirect = ((Provider) restriction.getEntryPoint())
                .indirect(InputMode.NAVIGATE_ALL, 12, true);

        // Clones ignore the stack by default; callers reset this where needed.
        clone.ignoreStack(true);

        // link the clone to the indirect
        clone.setNext(indirect);
        // The clone and indirect are linked both ways so plan navigation works from either end.
        indirect.setPrevious(clone);

        // determine the scope
        indirect.setScope(clone.getScope() + 1);

        return clone;
    }
}
