package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.cache.CacheEntry;

/**
 * An ordered tuple that holds a single order-by key.
 */
public class SingleKeyOrderedTuple extends AbstractOrderedTuple
{
	/**
	 * Owned by the tuple and released in clear().
	 */
	private TypedValue m_typedValue;	// Order-by key (scaler value)
	
	
	
	public SingleKeyOrderedTuple(TypedValue typedValue, CacheEntry cacheEntry)
	{
		super(cacheEntry);
		m_typedValue = typedValue;
		return;
	}

	
	
	
	// OrderedTuple interface methods and members...
	
	public void setTypedValue(TypedValue typedValue)
	{
		// The previous value is replaced without being released.
		m_typedValue = typedValue;
	}
	
	public TypedValue getTypedValue()
	{
		return m_typedValue;
	}

	public void clear()
	{
		assert(m_cacheEntry != null) : "SingleKeyOrderedTuple::clear(): m_cacheEntry is null.";
		// The entry is released first; the key is released after it.
		super.clear();	// super's responsibility...
		
		if(m_typedValue != null)
		{
			m_typedValue.release();
			m_typedValue = null;
		}
		
		return;
	}
}
