package com.drabenix.xquery.optimizer.record;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.optimizer.OptimizationRecord;

/**
 * Implementation of the <code>OptimizationRecord</code> interface which
 * sends all optimization event messages to the query runtime as info
 * messages.
 */
public class ClientOptimizationRecord implements OptimizationRecord
{
    // private constants
    // the queryRuntime to which we send all reported messages
    private final QueryRuntime m_queryRuntime;

    /**
     * Constructor
     *
     * @param queryRuntime Query runtime for this query.
     * @assert queryRuntime is not null.
     */
    public ClientOptimizationRecord(QueryRuntime queryRuntime)
    {
        // Assertions only run with -ea; with them off a null runtime is stored and fails on the
        // first reported optimization.
        assert queryRuntime != null : "ClientOptimizationRecord(): queryRuntime is null.";

        m_queryRuntime = queryRuntime;
    }

    /**
     * Client logs all optimization events.
     *
     * @param category Not used.
     * @return Always true.
     */
    public final boolean isOfInterest(int category)
    {
        // Every category is of interest, so callers always build and send the message even for
        // categories they would normally filter.
        return true;
    }

    /**
     * Sends a message for the optimization just made.
     *
     * @param type       Type that describes the optimization performed.
     * @param lexical    Lexical of the step affected by the optimization.
     * @param category   Not used in this implementation.
     * @param additional Any additional information for the message.
     * @throws TLException
     */
    public final void onOptimization(String type, CharSequence lexical,
                                     int category, Object additional)
            throws TLException
    {
        // The message is built eagerly in the OptimizationMessage constructor, so a null lexical
        // fails here rather than in the runtime.
        m_queryRuntime.info(new OptimizationMessage(false, type, lexical,
                additional, null));
    }

    /**
     * Sends a message for an optimization that was blocked.
     *
     * @param type       Type that describes the optimization blocked.
     * @param lexical    Lexical of the step affected by the optimization.
     * @param category   Not used in this implementation.
     * @param additional Any additional information for the message.
     * @param reason     Any additional information on why this optimization
     *                   was blocked.
     * @throws TLException
     */
    public final void onBlockedOptimization(String type, CharSequence lexical,
                                            int category, Object additional,
                                            Object reason)
            throws TLException
    {
        // Unlike applied events, the reason is passed through; it only shows in the text when
        // additional is non-null.
        m_queryRuntime.info(new OptimizationMessage(true, type, lexical,
                additional, reason));
    }
}
