/*
 * Collects cached tuples for an order-by with one sort key, pairing each finished cache entry or
 * shadowed sequence with the key most recently set through key(). key() must therefore run before
 * each endCacheEntry() or shadow() call. The comparator built from the order spec decides the
 * final order, and end() releases the last key before the base class finishes.
 */
package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.cache.CacheSequence;

import java.util.Comparator;

/**
 * Sort table for a single order-by key.
 */
public class SingleKeySortTable extends AbstractSortTable 
{
    protected short     m_orderSpec;
    protected TypedValue	m_key;

    public SingleKeySortTable(QueryRuntime queryRuntime, short orderSpec, boolean doStableSort, int initialSize)
    {
        super(queryRuntime, doStableSort, initialSize);
        m_orderSpec = orderSpec;        
    }

    protected final Comparator getComparator()
    {
        return new SingleKeyOrderedTupleComparator(m_orderSpec);
    }

    public final void key(TypedValue typedValue)
    {
        assert typedValue != null : "SingleKeySortTable::key(): typedValue is null.";
		// Each call replaces m_key, so tuples already added keep the earlier key objects, and
		// end() releases only the latest one.
		m_key = typedValue.copyValue(true);		
    }

    public void endCacheEntry(CacheEntry cacheEntry, boolean addToDescriptor)
    {
    	// The caller's addToDescriptor is ignored here. The entry reaches the descriptor only
    	// through add() below, paired with the current key.
    	super.endCacheEntry(cacheEntry, false);
    	if (m_cacheRenderer.hasData(cacheEntry))
    	{
    		add(m_key, cacheEntry);
    	}
    	else
    	{
    		// Drop the entry, it holds no data.
    		cacheEntry.reference();
    		cacheEntry.release();    		
    	}
    }

	public void shadow(CacheSequence cacheSequence)
    {
        assert cacheSequence != null : "ShadowCache::shadow(): cacheSequence is null.";
        add(m_key, cacheSequence.shadow());
    }

    public void end() throws TLException
    {
		m_key.release();
        super.end();
    }

    public void add(TypedValue key, CacheEntry cacheEntry)
    {
    	m_cacheDescriptor.add(new SingleKeyOrderedTuple(key, cacheEntry));
    }

    protected void printTuples()
    {
    	System.out.println("Starts of of tuples...");
    	CacheEntry[] entries = m_cacheDescriptor.getEntries();
        for (int i=0, c=m_cacheDescriptor.getCount(); i<c; i++)
        {
            System.out.println("Value "+i+" = "+entries[i].toString());
        }
    	System.out.println("End of of tuples...");    	
    }
}
