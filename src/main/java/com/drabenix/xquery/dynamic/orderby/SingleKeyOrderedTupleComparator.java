package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;

public class SingleKeyOrderedTupleComparator extends OrderedTupleComparator
{
	private short m_orderSpec = 0;

	
	/**
	 * Single value comparator -- takes one parameter for whether to sort
	 * ascending or descending as well as where it puts the empties. 
	 */
	public SingleKeyOrderedTupleComparator(short orderSpec)
	{
		// Unset bits default to ascending and empty-least.
		m_orderSpec = OrderedTupleComparator.initOrderSpec(orderSpec);
	}
		

	public int compare(Object lhs, Object rhs)
	{
		int result = 0;

		try
		{
			TypedValue lhsV = ((SingleKeyOrderedTuple) lhs).getTypedValue();
			TypedValue rhsW = ((SingleKeyOrderedTuple) rhs).getTypedValue();
			result = OrderedTupleComparator.compare(lhsV, rhsW, m_orderSpec);
		} 
		catch (TLException e)
		{
			// A comparison error is rethrown unchecked, since compare cannot declare TLException.
			throw new RuntimeException(e);
		}

		return result;
	}
}
