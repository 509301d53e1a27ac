package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;

/**
 * MultiKeyOrderedTupleComparator performs comparisons on tuples of
 * TypedValues: takes an array of attributes that indicate, for
 * each key, whether ASC or DSC requiered, or whether to put the 
 * empties first or last, and then compares the values in each position
 * of the tuple accordingly.
 */

public class MultiKeyOrderedTupleComparator extends OrderedTupleComparator
{
	private short [] m_orderSpecArray; // array of flags for the keys
	

	/**
	 * Takes an array of attributes that sets up the order for the
	 * resulting array of keys -- whether to sort ascending or descending,
	 * and whether the empties are to be put first or last. 
	 */
	public MultiKeyOrderedTupleComparator(short[] paramOrderSpecArray)
	{
		super();
		for(int i=0; i<paramOrderSpecArray.length; i++)
		{
			// Normalizes the caller's array in place, so the array passed in is modified.
			paramOrderSpecArray[i] = initOrderSpec(paramOrderSpecArray[i]);
		}
		
		m_orderSpecArray = paramOrderSpecArray;
	}
	

	public int compare(Object lhs, Object rhs)
	{
		int result = 0;

		try
		{
			TypedValue [] lhsV = ((MultiKeyOrderedTuple)lhs).getTypedValues();
			TypedValue [] rhsV = ((MultiKeyOrderedTuple)rhs).getTypedValues();
			
			assert lhsV.length == rhsV.length : 
				"MultiKeyOrderedTupleComparator: unequal number of lhs and rhs args";
			
			assert lhsV.length == m_orderSpecArray.length :
				"MultiKeyOrderedTupleComparator: unequal number of flags and args";

            /* For each key, compare using the specified order */
			for(int i=0; i<lhsV.length; i++)
			{
				// Keys are compared most significant first, and the first nonzero result decides
				// the order. If every key is equal the result is 0.
				result = OrderedTupleComparator.compare(lhsV[i], rhsV[i], m_orderSpecArray[i]);
				if(result != 0)
				{
					// Found a difference -- done.
					break;
				}
			}
		} 
		catch (TLException e)
		{
			// A comparison error is rethrown unchecked, since compare cannot declare TLException.
			throw new RuntimeException(e);
		}

		return result;
	}
}
