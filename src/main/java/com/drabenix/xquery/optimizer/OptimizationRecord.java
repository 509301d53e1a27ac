package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;

/**
 * This class represents a standardized working interface for verifying the
 * efficiency of an Optimizer.
 */
public interface OptimizationRecord
{
    //--- Mnemonics ---//

    /** General optimization credit. */
    public static final int GENERAL_OPTIMIZATION  = 0;
    /** Join-specific optimization credit. */
    public static final int JOIN_OPTIMIZATION     = 1;
    /** pushdown-specific optimization credit. */
    public static final int PUSHDOWN_OPTIMIZATION = 2;
    /** Index-specific optimization credit. */
    public static final int INDEX_OPTIMIZATION    = 4;
    /** Retrieval-specific optimization credit. */
    public static final int CACHE_OPTIMIZATION    = 8;
    /** Constructor-specific optimization credit. */
    public static final int RESTRUCTURE_OPTIMIZATION = 16;

    //--- Methods ---//

    /**
     * Determines whether this OptimizationRecord is interested in
     * receiving optimization credit for the argument optimization
     * type.
     *
     * @return true if this OptimizationRecord is interested in the argument credit.
     */
    public boolean isOfInterest(int type);

    /**
     * Registers an optimization of some kind.
     *
     * @param name the name associated with the optimization (logical in nature)
     * @param source the source information for the optimized element (physical in nature)
     * @param type the optimization mnemonic
     * @param info miscellaneous information associated with the optimization (physical in nature)
     *
     * @throws TLException if an error occurs registering the optimization
     */
    public void onOptimization(
        String name, CharSequence source, int type, Object info
    ) throws TLException;

    /**
     * Registers a blocked optimization of some kind.
     *
     * @param logicalSource the name associated with the step signalling the optimization being blocked
     * @param physicalSource the source information for the optimized element (physical in nature)
     * @param type the optimization mnemonic
     * @param requested miscellaneous information describing the requested optimization behavior
     * @param actual miscellaneous information describing why the requested optimization behavior was not condoned
     *
     * @throws TLException if an error occurs recording the optimization
     */
    public void onBlockedOptimization(
        String logicalSource, CharSequence physicalSource, int type,
        Object requested, Object actual
    ) throws TLException;
}
