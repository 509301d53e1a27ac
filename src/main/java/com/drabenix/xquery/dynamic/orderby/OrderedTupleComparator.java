package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.compile.AnalysisTools;

import java.util.Comparator;

/**
 * Base comparator for ordered tuples.  Keys are compared according to an
 * order specification bit field: ascending (1) or descending (2), and
 * whether empty keys sort least (4) or greatest (8).  Single key and
 * multi-key tuples are handled by two concrete sub-classes.
 */
public abstract class OrderedTupleComparator implements Comparator
{
	/**
	 * Establishes the order specification to be used on the result -- we first
	 * check for conflict between the order and then overwrite in a logical
	 * manner using a system default (ASC or EMPTY_LEAST).  The contract for
	 * calling this method is that it must be called before the comparator is
	 * used -- therby correcting the spec.  By default, Xquery uses ASC and
	 * empty least.
	 * 
	 * @param orderSpec OrderSpec bit fields
	 */
	protected static final short initOrderSpec(short orderSpec)
	{
		// Make sure we are not conflicting between a forward or reverse sort
		// or what to do about empty and then override the value...
		assert((orderSpec & 1) != 0 || (orderSpec & 2) != 0) :
			"OrderedTupleComparator(): can't set both ASCENDING and DESCENDING.";

		assert((orderSpec & 4) != 0 || (orderSpec & 8) != 0) :
			"OrderedTupleComparator(): can't set both EMPTY_LEAST and EMPTY_GREATEST.";

		// If both bits are set, they stay set: compare() then uses empty-least and descending,
		// because bits 4 and 2 are tested.
		short declaredOrderSpec = orderSpec;
		
		// Neither is set, use ascending (but should have been set at build)...
		if((orderSpec & 1) == 0 && (orderSpec & 2) == 0)
		{
			declaredOrderSpec = (short) (orderSpec | 1);
		}
		
		// Neither is set, use empty least
		if((orderSpec & 4) == 0 && (orderSpec & 8) == 0)
		{
			declaredOrderSpec = (short) (declaredOrderSpec | 4);
		}

		return declaredOrderSpec;
	}

	

	/**
	 * If the semantics demand that empty be the least -- returns 0 if the
	 * lhsV is empty and rhsW is empty, -1 if lhsV is empty and rhsW is not
	 * or 1 if lhsV is not empty and rhsW is.
	 *
	 * @return -1, 0 or 1
	 */
	protected static final int compareEmptyLeast(TypedValue lhsV, TypedValue rhsW) throws TLException
	{
		// Either argument being empty decides the result before any type or NaN checks run.
		if(lhsV.isEmpty())
		{
			return rhsW.isEmpty() ? 0 : -1;
		}

		if(rhsW.isEmpty())
		{
			return lhsV.isEmpty() ? 0 : 1;
		}
		
		int typeId1 = lhsV.getTypeId();
		int typeId2 = rhsW.getTypeId();
		
		// Short-cut for NaN: if either is a NaN, then return -1, 1 or 0.
		
		if(AnalysisTools.isNumeric(typeId1) && ((XSNumeric) lhsV).isNaN())
		{
			boolean bRHSIsNaN = AnalysisTools.isNumeric(typeId2) && ((XSNumeric) rhsW).isNaN();
			if(!bRHSIsNaN)
				return -1;
		}
		else if(AnalysisTools.isNumeric(typeId2) && ((XSNumeric)rhsW).isNaN())
		{
			return 1;
		}		
		
		return lhsV.compare(rhsW);
	}

	
	/**
	 * If the semantics demand that empty be the greatest -- returns 0 if the
	 * lhsV is empty and rhsW is empty, -1 if lhsV is not empty and rhsW is
	 * empty or 1 if lhsV is empty and rhsW is not.
	 * @param lhsV
	 * @param rhsW
	 * @return -1, 0 or 1
	 */
	protected static final int compareEmptyGreatest(TypedValue lhsV, TypedValue rhsW) throws TLException
	{
		// The mirror of compareEmptyLeast: an empty value or NaN sorts above every other value.
		if(rhsW.isEmpty())
		{
			return lhsV.isEmpty() ? 0 : -1;
		}

		if(lhsV.isEmpty())
		{
			return rhsW.isEmpty() ? 0 : 1;
		}
		
		int typeId1 = lhsV.getTypeId();
		int typeId2 = rhsW.getTypeId();
		
		// Short-cut for NaN: if either is a NaN, then return -1, 1 or 0.
		
		if(AnalysisTools.isNumeric(typeId2) && ((XSNumeric)rhsW).isNaN())
		{
			boolean bLHSIsNaN = AnalysisTools.isNumeric(typeId1) && ((XSNumeric) lhsV).isNaN();
			if(!bLHSIsNaN)
				return -1;
		}
		else if(AnalysisTools.isNumeric(typeId1) && ((XSNumeric) lhsV).isNaN())
		{
			return 1;
		}		

		return lhsV.compare(rhsW);
	}


	protected static final int compare(TypedValue lhsV, TypedValue rhsW, short orderSpec) throws TLException
	{
		int result = 0;
		
		if((orderSpec & 4) != 0)
		{
			// Empties sort least...
			result = OrderedTupleComparator.compareEmptyLeast(lhsV, rhsW);
		}
		else
		{
			// Otherwise, empties sort greatest...
			result = OrderedTupleComparator.compareEmptyGreatest(lhsV, rhsW);
		}
		
		// If we are talking reverse order (descending instead of ascending)
		//  the comparison gets a -1 * 0, 1 or -1.  If we are ascending,
		//  if does not get an algebric change and will use the same value
		//  returned before the test...
		if((orderSpec & 2) != 0)
		{
			// The result is negated after the empty handling, so under descending order the
			// position of empties is reversed too.
			result = result * -1;
		}
		
		return result;
	}
	
}
