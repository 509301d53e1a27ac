/*
 * Keeps an ordered run of Sequence items in a circular array that grows in blocks of five, so
 * items can be added or removed at either end. m_start is the slot of the first item, m_end the
 * slot after the last, and m_count the number held. moveStart and moveEnd step these with
 * wrap-around, and translateIndex turns a logical position into a slot. ensureCapacity unrolls the
 * ring into a larger array that starts at slot zero when the requested items would not fit.
 */
package com.drabenix.xquery.compile;

public class ExpressionList {
    private static final int RESIZE = 5;
    private static final byte INCREMENT = 1;
    private static final byte DECREMENT = -1;
    private Sequence[] m_array;
    /**
     * Slot of the first item; it may be greater than m_end once the items wrap past the end of the
     * array.
     */
    private int m_start;
    /**
     * Slot where the next appended item goes; it equals m_start both when the list is empty and
     * when it is full.
     */
    private int m_end;
    private int m_count;
    
    public ExpressionList() {
        // The array is typed as Sequence, so any Sequence can be stored, not only an Expression.
        m_array = new Sequence[RESIZE];
        m_start = 0;
        m_end = 0;
        m_count = 0;
    }

    public final void addExpression(Sequence expr) {
        ensureCapacity(); 
        m_array[m_end] = expr;
        moveEnd(INCREMENT);
        m_count++;
    }
    
    public final Sequence removeFirst() {
        if(m_count > 0) {
          Sequence expr = m_array[m_start];
          moveStart(INCREMENT);
          m_count--;
          return expr;
        } else {
          return null;
        }
    }
 
    public final Sequence getFirst() {
        return m_count > 0 ? m_array[m_start] : null; 
    }
  

    /**
     * With items present, the start steps back one slot, wrapping from 0 to the last slot; an
     * empty list stores at m_end instead, so start and end stay consistent.
     */
    public final void prepend(Sequence expr) {
        ensureCapacity();
        if(m_count > 0) {
          moveStart(DECREMENT);
          m_array[m_start] = expr;
        } else {        
          m_array[m_end] = expr; 
          moveEnd(INCREMENT);
        }
        m_count++;
    }

    /**
     * Prepends from the last item backwards to keep order, so prepending [a, b] to [c] yields [a,
     * b, c]; capacity is reserved once up front.
     */
    public final void prependList(ExpressionList list) {
        int newSize = list.getSize();
        ensureCapacity(newSize);
        for (int i = newSize - 1; i >= 0; i--) {
            prepend(list.getExpressionAt(i));
        }
    }

    /**
     * When no rotation is needed, the backing array itself is returned and slots past getSize
     * carry no meaning; otherwise a same-length copy starts the items at index 0.
     */
    public final Sequence[] getList() {
        if(m_start == 0 || m_count == 0) return m_array;
        Sequence[] temp = new Sequence[m_array.length];
        if(m_start >= m_end) {
            // Array wraps around the starting point
            System.arraycopy(m_array, m_start, temp, 0, m_array.length - m_start);
            System.arraycopy(m_array, 0, temp, m_array.length - m_start, m_end);
        } else {
        	System.arraycopy(m_array, m_start, temp, 0, m_end - m_start);
        }
        return temp;
    }

    /**
     * Removes the last item as well as returning it; its slot keeps the old reference.
     */
    public final Sequence getLast() {               
        if(m_count > 0) {
          Sequence expr = getExpressionAt(m_count - 1);
          moveEnd(DECREMENT);
          m_count--;
          return expr;
        } else {
          return null;
        }                                                                             
    }
   
    /**
     * Returns null for an empty list or when translateIndex reports the position as out of range.
     */
    public final Sequence getExpressionAt(int index) {
        int normalizedIndex = translateIndex(index);
        return (normalizedIndex == -1) ? null : m_array[normalizedIndex];
    }

    public final void setExpressionAt(int index, Expression expression) {
      	assert index > 0 : "ExpressionList::setExpressionAt(): index invalid.";
        m_array[translateIndex(index)] = expression;
    }

    public final int getSize() { return m_count; }

    public final void appendList(ExpressionList newArray) {
        int newSize = newArray.getSize();
        ensureCapacity(newSize);
        for (int i = 0; i < newSize; i++) {
            addExpression(newArray.getExpressionAt(i));
        }
    }

    private final void ensureCapacity() { ensureCapacity(1); }

    private final void ensureCapacity(int extra) {
    	int arrayLength = m_array.length;
    	if(m_count + extra > arrayLength) {    		
    		// Grows by whole RESIZE blocks; e.g. length 5, count 4, extra 3 gives ((3-1)/5+1)*5+5 =
    		// 10.
    		int resizeCount = ((extra - (m_array.length - m_count))/ RESIZE + 1) * RESIZE + arrayLength;

    		Sequence[] temp = new Sequence[resizeCount];
    		// Both branches unroll the ring so the first item lands at slot 0; in the wrapped case
    		// the tail from m_start is copied first, then the head up to m_end.
    		if(m_count != 0) {
    			if(m_start >= m_end) {
    				int startLength = arrayLength - m_start;
    				int endLength = m_end;
    				System.arraycopy(m_array, m_start, temp, 0, startLength);
    				System.arraycopy(m_array, 0, temp, startLength, endLength);
    				m_start = 0;
    				m_end = startLength + endLength;
    			} else {
    				// Copies one slot beyond the last item, then sets m_end to end minus start,
    				// which is the slot after the last item in the new array.
    				int fillLength = (m_end - m_start) + 1;
    				System.arraycopy(m_array, m_start, temp, 0, fillLength);
    				m_start = 0;
    				m_end = fillLength - 1;
    			}
    		} else {
    			m_start = 0;
    			m_end = 0;
    		}
    		m_array = temp;
    	}
    }

    /**
     * Steps of one wrap correctly: forward from the last slot gives sMag - 1, which is 0, and
     * backward from 0 gives length plus sMag, which is the last slot.
     */
    private final void moveStart(int sMag) {
        if(sMag < 0) {
            
        	m_start = (m_start == 0) ? (m_array.length + sMag) : m_start + sMag;
        } else if (sMag > 0) {
         				
        	m_start = (m_start == (m_array.length - 1)) ? (sMag - 1) : (m_start + sMag);
        }
    }

    /**
     * E.g. with length 5, start 3, end 2 and count 4, index 1 maps to slot 4, and index 2
     * overflows to 2 - (5 - 3) = 0, which is below end and so valid.
     */
    private final int translateIndex(int index) {
    	
    		if(m_count == 0) return -1;
    			
    		if((m_start + index) >= m_array.length) {
    		if(m_start >= m_end) {
    			if((index - (m_array.length - m_start)) < m_end) {
    				return (index - (m_array.length - m_start));
    			} else {		             
					return -1;
		        } 
    		} else {               
			      return -1;
		    }
    	} else {
    			if((m_start < m_end) && ((m_start + index) > m_end)) {
    				return -1;
    			} else {
    				return m_start + index;
    			}
    	} 
    }
    
    private final void moveEnd(int sMag) {
        if(sMag < 0) {
        	m_end = (m_end == 0) ? (m_array.length + sMag) : (m_end + sMag); 
        } else if(sMag > 0) {
        	m_end = (m_end == (m_array.length - 1)) ? (sMag - 1) : (m_end + sMag);
        }
    }
}
