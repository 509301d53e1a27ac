package com.drabenix.xquery.dynamic.orderby;

import java.util.Enumeration;

/**
 * OrderedTupleEnumeration is an Enumeration object backed by an object
 * array that obtains the CacheEntry member from an OrderedTuple implementor
 * and returns it in response to a nextElement() invocation.  Basically this
 * Enumeration implementor iterates the array and invokes the
 * OrderedTuple.getCacheEntry() method and returns the result.  It performs
 * the required boundry checks.
 */
public class OrderedTupleEnumeration implements Enumeration
{
	/**
	 * Only the array length bounds iteration; every element must be an OrderedTuple, or the cast
	 * fails.
	 */
	Object[] m_streamTuples;
	
		
	private int m_index;		// Next entry to be returned

	public OrderedTupleEnumeration(Object[] streamTuples)
	{
		assert(streamTuples != null) : "OrderedTupleEnumeration() - streamTuples cannot be null";
		m_index = 0;
		m_streamTuples = streamTuples;
		return;
	}
	
	
	
	
	public boolean hasMoreElements()
	{
		return m_index < m_streamTuples.length;
	}
	
	
	public Object nextElement()
	{
		Object objEntry = null;
		
		if(m_index < m_streamTuples.length)
		{
			OrderedTuple tuple = (OrderedTuple) m_streamTuples[m_index];
			m_index++;

			objEntry = tuple.getCacheEntry();
		}
		
		// Returns null when the array is exhausted, instead of throwing NoSuchElementException as
		// the Enumeration contract asks.
		return objEntry;
	}


}
