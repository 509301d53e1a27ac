/*
 * A cache sequence whose only addition is storeAll, which passes its identifier and current
 * position to the current cache entry so that entry writes its nodes to an output sequence.
 */
package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

public class NavAllCacheSequence extends CacheSequence
{
    public NavAllCacheSequence(final QueryRuntime queryRuntime, final CacheDescriptor id, final int metaIdentifier)
    {
        super(queryRuntime, id, metaIdentifier);

    } // end NavAllCacheSequence(QueryRuntime, CacheDescriptor, int)

    /**
     * Same as the first constructor, with a parent sequence also passed to the base constructor.
     */
    public NavAllCacheSequence(final QueryRuntime queryRuntime, final CacheDescriptor id, final int metaIdentifier, final CacheSequence parent)
    {
        super(queryRuntime, id, metaIdentifier, parent);

    } // end NavAllCacheSequence(QueryRuntime, CacheDescriptor, int, CacheSequence)

    /**
     * Requires a current entry. The entry gets this sequence's identifier, position and runtime,
     * together with out and depth.
     */
    public void storeAll(final OutputSequence out, final int depth) throws TLException
    {
        assert m_currentEntry != null : "NavAllCacheSequence::storeAll(): m_cacheIterator is null.";

        // store all the nodes
        m_currentEntry.storeAll(m_identifier, m_position, m_queryRuntime, out, depth);

    } // end storeAll(OutputSequence, int)

}
