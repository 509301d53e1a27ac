package com.drabenix.xquery.optimizer.record;

import com.drabenix.error.TLException;
import com.drabenix.xquery.optimizer.OptimizationRecord;

/**
 * This is the default implementation of the <code>OptimizationRecord</code>
 * interface. This implementation does nothing.
 * <p/>
 * This implementation doesn't have any state, so a single final instance is
 * shared.
 */
public final class DefaultOptimizationRecord implements OptimizationRecord
{
    // private constants
    private static final DefaultOptimizationRecord INSTANCE =
            new DefaultOptimizationRecord();
    // private methods
    /**
     * Hidden constructor
     */
    private DefaultOptimizationRecord()
    {
    }

    /**
     * This implementation of isOfInterest says that all events are
     * uninteresting.
     *
     * @param category Not used.
     * @return Always false.
     */
    public final boolean isOfInterest(int category)
    {
        // Returning false lets callers that check isOfInterest first skip building lexicals and
        // messages entirely.
        return false;
    }

    /**
     * Empty method.  This is the default event sink.
     *
     * @param type       Not used.
     * @param lexical    Not used.
     * @param category   Not used by this implementation.
     * @param additional Not used.
     */
    public final void onOptimization(String type, CharSequence lexical,
                                     int category, Object additional)
            throws TLException
    {
    }

    /**
     * Empty method.  This is the default event sink.
     *
     * @param type       Not used.
     * @param lexical    Not used.
     * @param category   Not used.
     * @param additional Not used.
     * @param reason     Not used.
     */
    public final void onBlockedOptimization(String type, CharSequence lexical,
                                            int category, Object additional,
                                            Object reason)
            throws TLException
    {
    }

    /**
     * Obtain the singleton default optimization record.
     *
     * @return The default optimization record.
     */
    public static final DefaultOptimizationRecord getInstance()
    {
        // One shared instance is enough because the class holds no state; callers may compare by
        // identity.
        return INSTANCE;
    }
}
