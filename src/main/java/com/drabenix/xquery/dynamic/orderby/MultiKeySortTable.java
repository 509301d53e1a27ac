package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.cache.CacheSequence;

import java.util.Comparator;

public class MultiKeySortTable extends AbstractSortTable
{		
	protected TypedValue[] m_keys;
	protected int m_offset;
	protected short m_orderSpecArray[];
	
	public MultiKeySortTable(QueryRuntime queryRuntime, short[] orderSpecArray, boolean doStableSort, int identifier)
	{
		super(queryRuntime, doStableSort, identifier);
		m_orderSpecArray = orderSpecArray;
		return;
	}


		
	/**
	 * Returns the comparator for this sort table...
	 */
	protected final Comparator getComparator()
	{
		// Creating the comparator normalizes m_orderSpecArray in place.
		return new MultiKeyOrderedTupleComparator(m_orderSpecArray);
	}

	
	/**
	 * Adds one order-by key for the current tuple...
	 */
	public final void key(TypedValue typedValue)
	{
		assert(typedValue != null) : "MultiKeySortTable::key(): typedValue is null.";

		if(m_keys == null)
		{
			// The key array is created lazily for each tuple, sized to the number of order specs;
			// endCacheEntry and shadow set it back to null.
			m_keys = new TypedValue[m_orderSpecArray.length];
			m_offset = 0;
		}

		assert(m_offset <  m_keys.length) : "MultiKeySortTable::key(): m_offset out of bounds.";
		
		
		// The keys are stored in the reverse order of their arrival...
		m_keys[m_keys.length - m_offset - 1] = typedValue.copyValue(true);
		m_offset++;
		
		return;
	}

	/**
	 * The addToDescriptor argument is ignored; false is always passed to the superclass.
	 */
	public void endCacheEntry(CacheEntry cacheEntry, boolean addToDescriptor)
	{
		super.endCacheEntry(cacheEntry, false);

		if(m_cacheRenderer.hasData(cacheEntry))
		{
			// Add the cache entry to the table...
			add(m_keys, cacheEntry);
		}
		else
		{
			// The entry holds no data: reference it and then release it
			//  again instead of adding it to the table...
			cacheEntry.reference();
			cacheEntry.release();
		}
		
		
		// reset the keys...
		m_keys = null;
		
		return;
	}

	
	// Adds a shadow of the given cache sequence to the table with the
	//  current keys...
	public void shadow(CacheSequence cs)
	{
		assert(cs != null) : "ShadowCache::shadow(): cacheSequence is null.";
		
		// m_keys may be null here if no key() call preceded it; that null goes into the tuple
		// unchanged.
		add(m_keys, cs.shadow());
		
		m_keys = null;
		
		return;
	}
	
	public void add(TypedValue[] keys, CacheEntry cacheEntry)
	{
		m_cacheDescriptor.add(new MultiKeyOrderedTuple(keys, cacheEntry));
		return;
	}

	
	protected void printTuples()
	{
		System.out.println("Starts of of tuples...");
		CacheEntry[] entries = m_cacheDescriptor.getEntries();
		int count = m_cacheDescriptor.getCount();
		
		for(int i=0; i<count; i++)
		{
			System.out.println("Value " + i + " = " + entries[i].toString());
		}
		
		System.out.println("End of of tuples...");
		return;
	}
		
}
