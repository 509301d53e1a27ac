package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.LogicalStep;

/**
 * This abstract class represents a potential optimization of some logical
 * step.  This optimization may consist of the elimination of that logical step,
 * the modification of that logical step, or the insertion of auxiliary steps.
 */
public abstract class Optimization
{
    //--- Constructors ---//

    /**
     * Default constructor.
     */
    public Optimization()
    { super(); }

    /**
     * Optimizes the argument {@link LogicalStep}.  This method must be
     * overridden by all descendents.
     *
     * @return the {@link LogicalStep} resulting from this optimization
     */
    public abstract LogicalStep
    optimize(ExecutionPlan plan, LogicalStep step);


    //--- Optimization Methods ---//

    /**
     * Layers this optimization over another.
     *
     * @param optimization the optimization over which this optimization is laid.
     */
    public Optimization layerOver(Optimization optimization)
    {
        assert optimization != null :
            "Optimization::layerOver(): optimization is null.";

        // Layering overwrites any previous lower layer, so an optimization can sit over only one
        // other.
        m_nextLayered = optimization;
        return this;
    }

    /**
     * Gets the next optimization layer available.
     *
     * @return the next layer associated with this optimization, or null if this optimization is prohibitive
     */
    public final Optimization nextLayered()
    { return !isProhibitive() ? m_nextLayered : null; }

    /**
     * Determines whether this optimization overwrites any previous layered
     * optimizations in this plan step.
     *
     * @return true if this optimizaton replaces prior optimizations in this scope
     */
    public abstract boolean isProhibitive();

    /**
     * Gets the next optimization in the list.
     *
     * @return the next optimization in the list.
     */
    public final Optimization next()
    { return m_next; }

    /**
     * Adds another optimization to the end of the list.
     */
    public void add(Optimization optimization)
    {
        // This appends recursively to the tail, so a very long list costs a deep call chain and
        // the walk is linear in the list length.
        if ( m_next != null )
             m_next.add(optimization);
        else m_next = optimization;
    }

    /**
     * Marks this {@link Optimization} as invalid.
     */
    public final void invalidate()
    { m_isInvalidated = true; }

    /**
     * Gets whether this optimization is still valid.
     */
    public boolean isValid()
    { return !m_isInvalidated; }

    /**
     * Inserts optimization information for this optimization into the argument
     * optimization record.
     *
     * @param record the record receiving the optimization information
     * @param isBlocked whether the optimization was blocked
     */
    public void record(OptimizationRecord record, boolean isBlocked) throws TLException
    { assert false; }


    //--- Private Members ---//

    /** The link pointing to the next optimization in this scope. */
    protected Optimization m_next;
    /** The optimization over which this optimization is layered. */
    protected Optimization m_nextLayered;
    /** Indicates that the optimization has been invalidated. */
    protected boolean m_isInvalidated;

    /** Reflection shortcut. */
    static Class optimizationClass;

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
}
