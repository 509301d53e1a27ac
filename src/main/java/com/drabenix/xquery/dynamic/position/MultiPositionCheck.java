package com.drabenix.xquery.dynamic.position;

import com.drabenix.util.BitVector;
import com.drabenix.xquery.common.Operators;

/**
 * This class encapsulates the position check used when one or more positional predicates
 * are needed for a sub-axis test.
 */
public class MultiPositionCheck
{
    // The check operator
    private final int m_operator;
    
    // The high range of the contexts
    private int m_high;
    
    // The low range of the contexts
    private int m_low;

    // The number of positions added
    private int m_count;
    
    // The equality test vector if applicable
    private BitVector m_equalityVector;

	/** 
	 * The equality array.  Since the equality vector is bounded to reduce
	 * necessary scanning, but an equality constraint could still conceivably
	 * be much much larger, we need an array as well.
	 */
    private int[] m_equalityArray;
    
    // Whether or not the equality vector has been extended.
    private boolean m_isEqualityExtended;

    // Positions above this go to the equality array instead of the vector.
    private static final int EQUALITY_THRESHOLD = 1024;
    
    /**
     * Only operator 0 gets the vector and the array. The sizes are 1024 >> 5 = 32 for the vector
     * and 1024 >> 7 = 8 initial array slots.
     */
    public MultiPositionCheck(int operator)
    {
        m_operator = operator;
        if (operator == Operators.EQUAL)
        {
            m_equalityVector = new BitVector(EQUALITY_THRESHOLD >> 5);
            m_equalityArray = new int[EQUALITY_THRESHOLD >> 7];
        }
    }
    
    public final static MultiPositionCheck create(int operator)
    {
        return new MultiPositionCheck(operator);
    }
    
    public final void add(int position)
    {
        // Update the count, the high, low.        
        m_count++;
        // Low and high start at 0 until reset() sets them to MAX_VALUE and MIN_VALUE, so reset()
        // must run before the first add.
        m_low = Math.min(position, m_low);
        m_high = Math.max(position, m_high);
        
        // Update the equality vector if necessary
        if (m_operator == Operators.EQUAL)
        {
        	// m_count has already been incremented when this runs.
        	updateEquality(position);
        }
    }
    
    public final void reset()
    {
        m_count = 0;
        m_high = Integer.MIN_VALUE;
        m_low = Integer.MAX_VALUE;
        m_isEqualityExtended = false;
        // Only the equality operator has a vector.
        if (m_equalityVector != null)
        {
            m_equalityVector.clear();
        }
    }

    /**
     * @return the given status if the check holds, otherwise -1 or 0.
     */
    public final int update(int status, int position)
    {
        // With no positions added, the result is always 0.
        if (m_count > 0)
        {            
            switch (m_operator)
            {
                case Operators.EQUAL :
                    if (position < m_low)
                    {
                        // A position below every added one gives -1 for a positive status and 0
                        // otherwise, just as cases 4 and 5 do when their test fails.
                        return (status > 0) ? -1 : 0;
                    }
                    else if (position > m_high)
                    {
                        return 0;                
                    }
                    else
                    {
                        return equals(position) ? status : -1;
                    }

                case Operators.NOT_EQUAL :
                    // Holds only when the added positions are not all the same value.
                    return (m_low != m_high) ? status : -1;              

                case Operators.LESS_THAN :
                    // Holds while the position is below the highest added position.
                    return (position < m_high) ? status : 0;
    
                case Operators.LESS_EQUAL :
                    return (position <= m_high) ? status : 0;
                    
                case Operators.GREATER_THAN :
                    // Holds while the position is above the lowest added position.
                    return (position > m_low) ? status : (status > 0) ? -1 : 0;
    
                case Operators.GREATER_EQUAL :
                    return (position >= m_low) ? status : (status > 0) ? -1 : 0;              
                
                default :
                    // Unrecognized operator.
                assert false : "MultiPositionCheck::update(): unrecognized operator.";                
            }            
        }
        return 0;
    }
    
    /**
     * Update the equality vector and if needed array.
     */
    private final void updateEquality(int position)
    {    	
    	// If it's over threshold, 
    	if (position > EQUALITY_THRESHOLD || m_isEqualityExtended)
    	{
    		// If it's the first time, populate the array from the bit vector.
    		if (!m_isEqualityExtended)
    		{
    			// Once extended, equals() searches only the array, so positions already set in the
    			// vector are copied into it first.
    			m_isEqualityExtended = true;
    			// The or with 8 gives at least 8 slots, e.g. a count of 5 gives 13 and a count of
    			// 12 stays 12.
    			int newLength = m_count | 8;
    			if (m_equalityArray.length < newLength)
    			{
    				m_equalityArray = new int[newLength];
    			}
    			
    			BitVector.Iterator iterator = m_equalityVector.iterator();
    			int counter = 0;
    			for (int current=iterator.next(); current >= 0; current=iterator.next())
    			{
    				m_equalityArray[counter] = current;
    				counter++;
    			} 
    		}

			// If array is full, extend.
			if (m_count > m_equalityArray.length)
			{
				// Grows in steps of 8 slots.
				int[] equalityArray = new int[m_count+8];
				System.arraycopy(m_equalityArray, 0, equalityArray, 0, m_count - 1);
				m_equalityArray = equalityArray;
			}
			
			m_equalityArray[m_count - 1] = position;
    	}
    	else
    	{
    		// Just update the bit vector
    		m_equalityVector.set(position);
    	}
    }
    
    /**
     * @return true if position is present in equality tracking data structures.
     */
    private final boolean equals(int position)
    {
    	boolean result = false;
    	
    	if (m_isEqualityExtended)
    	{
    		// Linear scan over the first m_count array slots.
    		for (int counter=0; !result && counter < m_count; counter++)
    		{
    			result = (m_equalityArray[counter] == position);
    		}
    	}
    	else
    	{
    		// Positions up to the threshold are answered from the bit vector alone.
    		result = m_equalityVector.test(position);
    	}
    	
    	return result;
    }    
}
