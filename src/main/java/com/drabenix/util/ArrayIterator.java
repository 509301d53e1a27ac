package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over the first elements of an array.
 */
public class ArrayIterator implements Iterator
{
    /**
     * This field contains the array.
     */
    private final Object[] m_array;

    /**
     * This field contains the number of elements to iterate over.
     */
    private final int m_count;

    /**
     * This field contains the index of the next element.
     */
    private int m_index;

    /**
     * This constructor creates an iterator over all elements of the array.
     * @param array the array
     */
    public ArrayIterator(Object[] array)
    {
        // A null array gives a count of 0, so hasNext() is false and next() throws before the null
        // array is read.
        this(array, (array != null) ? array.length : 0);
    }

    /**
     * This constructor creates an iterator over the first count elements of the array.
     * @param array the array
     * @param count the number of elements
     */
    public ArrayIterator(Object[] array, int count)
    {
        m_array = array;
        m_count = count;
        m_index = 0;
    }

    public boolean hasNext()
    {
        return m_index < m_count;
    }

    public Object next()
    {
        // Past the count, next() throws NoSuchElementException as the Iterator contract asks,
        // whatever the array length.
        if (m_index >= m_count) {
            throw new NoSuchElementException();
        }
        // The post-increment reads the current element, then advances, so index count - 1 is the
        // last one returned.
        return m_array[m_index++];
    }

    /**
     * Not supported: the array cannot shrink.
     */
    public void remove()
    {
        throw new UnsupportedOperationException("remove");
    }
}
