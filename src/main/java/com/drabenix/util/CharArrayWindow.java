package com.drabenix.util;

import java.io.Serializable;

/**
 * The part the character array references share: a window (array, offset, length) with the
 * CharSequence and CharArrayReference members read from it, compared and hashed as
 * {@link Strings} does. The subclasses tell how a sub-sequence shares the array and how a copy
 * is made.
 */
abstract class CharArrayWindow implements CharArrayReference, Serializable
{
    /**
     * This field contains the array.
     */
    char[] m_array;

    /**
     * This field contains the offset of the window.
     */
    int m_offset;

    /**
     * This field contains the length of the window.
     */
    int m_length;

    /**
     * This constructor creates a reference onto a window of the array.
     * @param array the array (may be null while the length is 0)
     * @param offset the offset of the window
     * @param length the length of the window
     */
    CharArrayWindow(char[] array, int offset, int length)
    {
        m_array = array;
        m_offset = offset;
        m_length = length;
    }

    /**
     * Returns a reference of the subclass's kind onto a window of the same array.
     */
    abstract CharArrayReference share(int offset, int length);

    public char[] getArray()
    {
        return m_array;
    }

    public int getOffset()
    {
        return m_offset;
    }

    public int getLength()
    {
        return m_length;
    }

    public int length()
    {
        return m_length;
    }

    public char charAt(int index)
    {
        // The index is relative to the window; only the assertion checks it.
        assert index >= 0 && index < m_length : getClass().getName() + "::charAt(): index out of range.";
        return m_array[m_offset + index];
    }

    public CharSequence subSequence(int start, int end)
    {
        // The result is a CharArrayReference sharing the array, not a String copy.
        return getSubSequence(start, end);
    }

    public CharArrayReference getSubSequence(int start, int end)
    {
        assert start >= 0 && start <= end && end <= m_length : getClass().getName() + "::getSubSequence(): range out of bounds.";
        // share() takes an offset into the array, so the window offset is added here, e.g. offset
        // 4 and start 2 give 6.
        return share(m_offset + start, end - start);
    }

    /**
     * Does nothing: the characters are not shared by count.
     */
    public void release()
    {
    }

    public int indexOf(char c)
    {
        return Strings.indexOf(m_array, m_offset, m_length, c, 0);
    }

    public int indexOf(char c, int from)
    {
        return Strings.indexOf(m_array, m_offset, m_length, c, from);
    }

    public boolean equals(CharSequence cs)
    {
        return Strings.equals(m_array, m_offset, m_length, cs);
    }

    public boolean equals(Object o)
    {
        // Any CharSequence with the same characters is equal, a String included, so equals() works
        // across the implementations.
        return (o instanceof CharSequence) && equals((CharSequence) o);
    }

    public int hashCode()
    {
        // All implementations hash through Strings, so equal references built different ways hash
        // alike.
        return Strings.hashCode(m_array, m_offset, m_length);
    }

    public int compareTo(Object o)
    {
        return Strings.compare(m_array, m_offset, m_length, o);
    }

    public String toString()
    {
        // An empty window returns "" without touching the array, which may then be null.
        return (m_length > 0) ? new String(m_array, m_offset, m_length) : "";
    }
}
