package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.cache.CacheEntry;

/**
 * An ordered tuple that holds one or more order-by keys.
 */
public class MultiKeyOrderedTuple extends AbstractOrderedTuple
{
	/**
	 * Index 0 holds the most significant key, because MultiKeySortTable fills this array in
	 * reverse order of arrival.
	 */
	private TypedValue[] m_typedValues;	// A tuple of one or more order-by keys
	

	
	public MultiKeyOrderedTuple(TypedValue[] typedValues, CacheEntry cacheEntry)
	{
		super(cacheEntry);
		m_typedValues = typedValues;
		return;
	}

	
	
	
	// OrderedTuple interface methods and members...
	public void clear()
	{
		assert(m_cacheEntry != null) : "SingleKeyOrderedTuple::clear(): m_cacheEntry is null.";
		super.clear();	// super's responsibility...

		// Individual slots may be null if fewer keys arrived than the array holds; those slots are
		// skipped.
		if(m_typedValues != null)
		{
			for(int i=0; i<m_typedValues.length; i++)
			{
				if(m_typedValues[i] !=  null)
				{
					m_typedValues[i].release();
					m_typedValues[i] = null;
				}
			}
		}
		
		return;
	}
	
	public TypedValue [] getTypedValues()
	{
		return m_typedValues;
	}

}
