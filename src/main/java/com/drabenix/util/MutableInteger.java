package com.drabenix.util;

/**
 * A mutable int, for passing a result out of a method.
 */
public class MutableInteger
{
    /**
     * This field contains the value.
     */
    private int m_value;

    /**
     * This constructor creates the given value.
     * @param value the value
     */
    public MutableInteger(int value)
    {
        m_value = value;
    }

    /**
     * Returns the value.
     * @return int
     */
    public int getValue()
    {
        return m_value;
    }

    /**
     * Sets the value.
     * @param value the value
     */
    public void setValue(int value)
    {
        // No locking; a value shared between threads needs synchronization from the caller.
        m_value = value;
    }
}
