package com.drabenix.util;

/**
 * An unsynchronized stack of ints. {@link #peek(int)} counts from the top (0 is the top).
 */
public class IntStack
{
    /**
     * This field contains the elements, the bottom first.
     */
    private int[] m_elements;

    /**
     * This field contains the number of elements.
     */
    private int m_size;

    /**
     * This constructor creates an empty stack.
     */
    public IntStack()
    {
        this(16);
    }

    /**
     * This constructor creates an empty stack with the given initial capacity.
     * @param capacity the initial capacity
     */
    public IntStack(int capacity)
    {
        // A capacity of zero or less falls back to 16. The array therefore never has length 0, and
        // doubling in push always makes room.
        m_elements = new int[(capacity > 0) ? capacity : 16];
        m_size = 0;
    }

    /**
     * Pushes a value onto the top.
     * @param value the value
     */
    public void push(int value)
    {
        if (m_size == m_elements.length) {
            // Doubling keeps pushes cheap on average, e.g. 16 slots become 32.
            int[] elements = new int[m_size * 2];
            System.arraycopy(m_elements, 0, elements, 0, m_size);
            m_elements = elements;
        }
        m_elements[m_size++] = value;
    }

    /**
     * Removes and returns the top value; an empty stack gives 0.
     * @return int
     */
    public int pop()
    {
        // An empty stack gives 0, which a caller cannot tell apart from a pushed 0; check
        // isEmpty() first when that matters.
        if (m_size == 0) {
            return 0;
        }
        return m_elements[--m_size];
    }

    /**
     * Returns the top value.
     * @return int
     */
    public int peek()
    {
        // Precondition: the stack is not empty.
        assert m_size > 0 : "IntStack::peek(): the stack is empty.";
        return m_elements[m_size - 1];
    }

    /**
     * Returns the value at the given depth: 0 is the top.
     * @param depth the depth from the top
     * @return int
     */
    public int peek(int depth)
    {
        assert depth >= 0 && depth < m_size : "IntStack::peek(): depth out of range.";
        // Depth counts down from index m_size - 1. With 3 values, depth 0 is index 2 and depth 2
        // is the bottom at index 0.
        return m_elements[m_size - 1 - depth];
    }

    /**
     * Returns whether the stack is empty.
     * @return boolean
     */
    public boolean isEmpty()
    {
        return m_size == 0;
    }

    /**
     * Returns the number of values.
     * @return int
     */
    public int getSize()
    {
        return m_size;
    }

    /**
     * Removes all values.
     */
    public void clear()
    {
        m_size = 0;
    }
}
