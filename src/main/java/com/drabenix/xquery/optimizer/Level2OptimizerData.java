package com.drabenix.xquery.optimizer;

import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.optimizer.pushdown.HashJoinOptimization;
import com.drabenix.xquery.optimizer.pushdown.PushdownGroup;
import com.drabenix.xquery.optimizer.pushdown.PushdownState;
import com.drabenix.xquery.optimizer.scheduling.SchedulingState;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.Propositions;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.test.XQueryTestOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * The OptimizerData used by the Level2Optimizer.  It holds the pushdown
 * states, scheduling state, pending optimizations and hash join
 * optimizations collected during an optimization pass.
 */
class Level2OptimizerData implements OptimizerData
{
    //--- Constructors ---//

    /**
     * Default constructor.
     */
    Level2OptimizerData(
        QueryRuntime runtime, ExecutionPlan plan
    )
    {
        assert runtime != null :
            "Level2OptimizerData(): queryRuntime is null.";

        assert plan != null :
            "Level2OptimizerData(): executionPlan is null.";

        // The second argument to parse makes pushdown enabled when the option is absent or not a
        // boolean.
        m_isPushdownEnabled = XSDBoolean.parse(runtime.getOption(
            XQueryOptions.PUSHDOWN_ENABLED), true);

        // With pushdown disabled, the association array stays null; getPushdownState must then not
        // be called, because it reads the array's length.
        m_pushdownStateAssociations =
            m_isPushdownEnabled ?
                new PushdownStateAssociation[DEFAULT_SIZE] : null;

        m_pushdownStateCount = 0;

        m_schedulingState = new SchedulingState();

        m_pushdownGroup = m_isPushdownEnabled ? new PushdownGroup() : null;

        // Presence of the test option with any value disables shallow hashing; absence leaves it
        // enabled, and hash sharing below works the same way.
        m_isShallowHashEnabled =
            runtime.getOption(XQueryTestOptions.DISABLE_SHALLOW_HASH) == null;

        m_isHashSharingEnabled =
            runtime.getOption(XQueryTestOptions.DISABLE_HASH_SHARING) == null;
    }

    //--- Methods ---//

    /**
     * Determines whether this optimized query plan has pushdown enabled.
     *
     * @return true if this optimized query plan has pushdown enabled
     */
    public final boolean isPushdownEnabled() { return m_isPushdownEnabled; }

    /**
     * Returns the current query execution context
     *
     * @return the current query execution context
     */
    public final Provider getCurrentContext() { return m_context; }

    /**
     * Sets the current query execution context.
     *
     * @param context the current context {@link Provider}
     */
    public final void setCurrentContext(Provider context)
    { m_context = context; }

    /**
     * Gets the next {@link Optimization} in the list.
     *
     * @return the next {@link Optimization} in the list
     */
    public final Optimization nextOptimization()
    {
        // This consumes the list: m_head advances, so each optimization is handed out once, and
        // add after draining starts a new list.
        Optimization optimization = m_head;
        if ( m_head != null )
            m_head = m_head.next();

        return optimization;
    }
    
    /**
     * Adds an {@link Optimization} to the list.
     *
     * @param optimization the {@link Optimization} to be added
     */
    public final void add(Optimization optimization)
    {
        assert optimization != null :
           "Level2OptimizerData::add(): optimization is null.";

        // Appending walks the whole chain through Optimization.add, so n additions cost O(n
        // squared) link visits.
        if ( m_head != null )
             m_head.add(optimization);
        else m_head = optimization;

        // This remembers where the optimizations tied to the current OR begin, so fail() can
        // invalidate exactly them and everything added later.
        if ( m_propositions != null && m_firstProposition == null )
            m_firstProposition = optimization;
    }

    /**
     * Sets whether all or none of an OR operator is to be pushed down.
     * If propositions are already being tracked, both the current and the
     * argument propositions are marked as not pushed.
     *
     * @param propositions the state of the associated OR operator 
     */
    public void setAllOrNothing(Propositions propositions)
    {
        // A second OR while one is already tracked cannot both be pushed, so both are marked not
        // pushed and tracking from the first proposition stops; the newer propositions are not
        // stored.
        if ( m_propositions != null && propositions != null ) {
            m_propositions.notPushed();
            propositions.notPushed();
            m_firstProposition = null;
        } else m_propositions = propositions;

        // Passing null marks the logic as completed, which makes pushedComplexLogic return true.
        m_completed = propositions == null ? true : false;
    }

    /**
     * Determines whether the propositions associated with an OR expression
     * are within the pushdown limits.
     *
     * @return true if the relevant propositions are within pushdown limits
     */
    public boolean pushedComplexLogic()
    {
        // When no propositions are tracked and completion has not been marked, this returns false.
        return m_completed ||
            (m_propositions != null && m_propositions.successfulSoFar());
    }

    /**
     * Marks the current propositions as not pushed and invalidates every
     * {@link Optimization} added since the first proposition.
     */
    public void fail()
    { 
        if ( m_propositions != null ) {
            m_propositions.notPushed();
            // Invalidation runs to the end of the list, so optimizations added after the
            // propositions, not just the OR's own, are invalidated.
            for ( Optimization walk = m_firstProposition; walk != null; walk = walk.next() )
                walk.invalidate();
        }
    }

    /**
     * States that the ongoing optimization of the propositions has
     * completed successfully.
     */
    public void completed()
    { m_completed = true; }

    /** 
     * Returns whether this optimized plan or optimized scope contains an active
     * or predicate.
     *
     * @return true if this plan or plan scope contains an OR proposition
     */
    public boolean containsOr()
    { return m_propositions != null; }

    /**
     * Gets the {@link PushdownState} cross-referenced to the argument Source,
     * creating one if none exists yet.
     */
    public final PushdownState getPushdownState(Source source)
    {
        PushdownState pushdownState = null;
        // This is a linear scan by reference identity, not equals, so two equal but distinct
        // Source objects get separate states.
        for ( int i = 0; i < m_pushdownStateCount; ++i ) {
            if ( m_pushdownStateAssociations[i].m_source == source ) {
                pushdownState = m_pushdownStateAssociations[i].m_pushdownState;
                break;
            }
        }
        if ( pushdownState == null ) {
            // The array grows by DEFAULT_SIZE each time it fills, for example from 10 to 20 slots
            // when the eleventh source arrives.
            if ( m_pushdownStateCount ==
                    m_pushdownStateAssociations.length )
            {
                PushdownStateAssociation[] temp =
                    new PushdownStateAssociation[
                        m_pushdownStateAssociations.length + DEFAULT_SIZE];
                System.arraycopy(m_pushdownStateAssociations, 0, temp, 0,
                    m_pushdownStateAssociations.length);

                m_pushdownStateAssociations = temp;
            }

            pushdownState = new PushdownState();
            m_pushdownStateAssociations[m_pushdownStateCount++] =
                new PushdownStateAssociation(source, pushdownState);
        }
        return pushdownState;
    }

    /**
     * Returns the current {@link SchedulingState} applicable.
     */
    public final SchedulingState getSchedulingState()
    { return m_schedulingState; }

    public final PushdownGroup getPushdownGroup()
    { return m_pushdownGroup; }

    /**
     * Gets a previously-registered {@link HashJoinOptimization} with the argument
     * identity, or null if there is none.
     */
    public final HashJoinOptimization identifyPriorHash(CharArrayReference identity)
    {
        HashJoinOptimization prior = null;
        // A null identity or no registrations yields null rather than an exception.
        if ( identity != null && m_hashJoinsOptimized != null )
            prior = (HashJoinOptimization) m_hashJoinsOptimized.get(identity);

        return prior;
    }

    /**
     * Registers the argument HashJoinOptimization under its identity
     * for the lifetime of the optimization process.
     */
    public final void registerHash(HashJoinOptimization optimization)
    {
        if ( m_hashJoinsOptimized == null )
            m_hashJoinsOptimized = new HashMap();

        CharArrayReference identity = optimization.identify();
        // An optimization with a null identity is never registered, so identifyPriorHash can never
        // find it; a later one with the same identity replaces the earlier.
        if ( identity != null )
            m_hashJoinsOptimized.put(identity, optimization);
    }

    /** Determines whether shallow hash logic is enabled. */
    public final boolean isShallowHashEnabled()
     { return m_isShallowHashEnabled; }

    /** Determines whether hash sharing is enabled. */
    public final boolean isHashSharingEnabled()
     { return m_isHashSharingEnabled; }

    //--- Private Classes ---//

    /**
     * This class represents the correlation between an abstract
     * {@link Source} and its {@link PushdownState}.  It is a private
     * utility class for the Level2OptimizerData.
     */
    private class PushdownStateAssociation
    {
        //--- Constructors ---//

        /** Constructor */
        public PushdownStateAssociation(Source source, PushdownState state)
        {
            m_source = source;
            m_pushdownState = state;
        }

        //--- Private Members ---//

        /**
         * The source whose pushdownability (or lack thereof) is being expressed.
         */
        public Source m_source;
        /** The PushdownState associated with the argument source. */
        public PushdownState m_pushdownState;
    }

    //--- Private Methods ---//

    /** Reflection shortcut. */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //--- Private Members ---//

    /**
     * Flag indicating whether pushdown is enabled for the plan being optimized.
     */
    protected final boolean m_isPushdownEnabled;
    /** The current execution context, as dynamically maintained. */
    protected Provider m_context;
    /**
     * An array of {@link PushdownStateAssociation}s that cross-references
     * sources to their {@link PushdownState}s.
     */
    protected PushdownStateAssociation[] m_pushdownStateAssociations;
    /**
     * The current populated length of the array of {@link PushdownStateAssociation}s.
     */
    protected int m_pushdownStateCount;
    /**
     * The state of execution scheduling-related information during the optimization
     * pass.
     */
    protected final SchedulingState m_schedulingState;
    /** The head of the list of {@link Optimization}s for this plan/scope. */
    protected Optimization m_head;
    /** The current {@link PushdownGroup}. */
    private PushdownGroup m_pushdownGroup;
    /** The {@link Propositions} being fulfilled for the plan. */
    private Propositions m_propositions;
    /** Whether the pushed complex logic has completed. */
    private boolean m_completed;
    /** The first {@link Optimization} added while propositions are tracked. */
    private Optimization m_firstProposition;
    /**
     * Hash join optimizations registered so far.  This map's key is the identity
     * information for the hash join optimization, and the value is the optimization itself.
     */
    private Map m_hashJoinsOptimized;
    /** Indicates whether shallow hash logic is enabled. */
    private final boolean m_isShallowHashEnabled;
    /** Indicates whether shared hash logic is enabled. */
    private final boolean m_isHashSharingEnabled;
    /** Default size for an array of <code>PushdownStateAssociation</code>s. */
    private static final int DEFAULT_SIZE = 10;

    /** Reflection shortcut. */
    static Class level2OptimizerDataClass;
}
