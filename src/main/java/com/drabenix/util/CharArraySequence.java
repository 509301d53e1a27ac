package com.drabenix.util;

/**
 * A character array reference onto a window of a caller's array. The characters are not
 * copied, so the window shows any later change of the array; it can be moved with
 * {@link #reposition(int, int)} and {@link #retarget(char[])}.
 */
public class CharArraySequence implements CharArrayReference
{
    /**
     * This field contains the array.
     */
    private char[] m_array;

    /**
     * This field contains the offset of the window.
     */
    private int m_offset;

    /**
     * This field contains the length of the window.
     */
    private int m_length;

    /**
     * This constructor creates a reference onto the whole array.
     * @param array the array
     */
    public CharArraySequence(char[] array)
    {
        this(array, 0, (array != null) ? array.length : 0);
    }

    /**
     * This constructor creates a reference onto a window of the array.
     * @param array the array (may be null while the length is 0)
     * @param offset the offset of the window
     * @param length the length of the window
     */
    public CharArraySequence(char[] array, int offset, int length)
    {
        m_array = array;
        m_offset = offset;
        m_length = length;
    }

    /**
     * Moves the window within the array.
     * @param offset the new offset
     * @param length the new length
     */
    public void reposition(int offset, int length)
    {
        m_offset = offset;
        m_length = length;
    }

    /**
     * Makes the whole of another array the window.
     * @param array the array
     */
    public void retarget(char[] array)
    {
        m_array = array;
        m_offset = 0;
        m_length = (array != null) ? array.length : 0;
    }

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
        assert index >= 0 && index < m_length : "CharArraySequence::charAt(): index out of range.";
        return m_array[m_offset + index];
    }

    public CharSequence subSequence(int start, int end)
    {
        return getSubSequence(start, end);
    }

    public CharArrayReference getSubSequence(int start, int end)
    {
        assert start >= 0 && start <= end && end <= m_length : "CharArraySequence::getSubSequence(): range out of bounds.";
        return new CharArraySequence(m_array, m_offset + start, end - start);
    }

    /**
     * A deep copy copies the characters; a shallow copy is a new window onto the same array.
     */
    public CharArrayReference copy(boolean deep)
    {
        if (deep) {
            return new CharString((m_array != null) ? m_array : new char[0], m_offset, m_length);
        }
        return new CharArraySequence(m_array, m_offset, m_length);
    }

    /**
     * Does nothing: the array belongs to the caller.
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
        return (o instanceof CharSequence) && equals((CharSequence) o);
    }

    public int hashCode()
    {
        return Strings.hashCode(m_array, m_offset, m_length);
    }

    public int compareTo(Object o)
    {
        return Strings.compare(m_array, m_offset, m_length, o);
    }

    public String toString()
    {
        return (m_length > 0) ? new String(m_array, m_offset, m_length) : "";
    }
}
