package com.drabenix.util;

import java.util.Iterator;

/**
 * An unsynchronized stack of objects. {@link #peek(int)} counts from the top (0 is the top);
 * {@link #elementAt(int)} counts from the bottom (0 is the bottom).
 */
public class Stack
{
    /**
     * This field contains the elements, the bottom first.
     */
    private Object[] m_elements;

    /**
     * This field contains the number of elements.
     */
    private int m_size;

    /**
     * This constructor creates an empty stack.
     */
    public Stack()
    {
        // Starts with room for 16 elements; push doubles the array when it is full.
        m_elements = new Object[16];
        m_size = 0;
    }

    /**
     * Pushes an element onto the top.
     * @param o the element
     */
    public void push(Object o)
    {
        if (m_size == m_elements.length) {
            Object[] elements = new Object[m_size * 2];
            System.arraycopy(m_elements, 0, elements, 0, m_size);
            m_elements = elements;
        }
        m_elements[m_size++] = o;
    }

    /**
     * Removes and returns the top element.
     * @return Object
     */
    public Object pop()
    {
        // Precondition: the stack is not empty.
        assert m_size > 0 : "Stack::pop(): the stack is empty.";
        Object o = m_elements[--m_size];
        // The vacated slot is cleared so the array does not keep the popped object reachable.
        m_elements[m_size] = null;
        return o;
    }

    /**
     * Returns the top element, or null when the stack is empty.
     * @return Object
     */
    public Object peek()
    {
        // Null elements may be pushed, so a null result alone does not prove the stack is empty.
        return (m_size > 0) ? m_elements[m_size - 1] : null;
    }

    /**
     * Returns the element at the given depth: 0 is the top.
     * @param depth the depth from the top
     * @return Object
     */
    public Object peek(int depth)
    {
        assert depth >= 0 && depth < m_size : "Stack::peek(): depth out of range.";
        // With 3 elements, peek(0) is the same element as elementAt(2).
        return m_elements[m_size - 1 - depth];
    }

    /**
     * Returns the element at the given index: 0 is the bottom.
     * @param index the index from the bottom
     * @return Object
     */
    public Object elementAt(int index)
    {
        assert index >= 0 && index < m_size : "Stack::elementAt(): index out of range.";
        return m_elements[index];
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
     * Returns the number of elements.
     * @return int
     */
    public int getSize()
    {
        return m_size;
    }

    /**
     * Removes all elements.
     */
    public void clear()
    {
        // Slots are cleared so the objects can be collected; the capacity is kept.
        for (int i = 0; i < m_size; i++) {
            m_elements[i] = null;
        }
        m_size = 0;
    }

    /**
     * Returns an iterator over the elements from the bottom to the top.
     * @return Iterator
     */
    public Iterator iterator()
    {
        // The size is passed along because slots from m_size onward are unused.
        return new ArrayIterator(m_elements, m_size);
    }
}
