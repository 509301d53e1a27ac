package com.drabenix.util;

/**
 * A character array reference onto a window of a caller's array. The characters are not
 * copied, so the window shows any later change of the array; it can be moved with
 * {@link #reposition(int, int)} and {@link #retarget(char[])}.
 */
public class CharArraySequence extends CharArrayWindow
{
    /**
     * This constructor creates a reference onto the whole array.
     * @param array the array
     */
    public CharArraySequence(char[] array)
    {
        // A null array is taken as an empty window.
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
        super(array, offset, length);
    }

    /**
     * Moves the window within the array.
     * @param offset the new offset
     * @param length the new length
     */
    public void reposition(int offset, int length)
    {
        // Not checked against the array; charAt() only checks against the length.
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

    /**
     * A deep copy copies the characters; a shallow copy is a new window onto the same array.
     */
    public CharArrayReference copy(boolean deep)
    {
        if (deep) {
            // CharString copies, and its array constructor asserts non-null, so a null array
            // (length 0) is swapped for an empty one.
            return new CharString((m_array != null) ? m_array : new char[0], m_offset, m_length);
        }
        // A new object, so repositioning one window leaves the other where it is; only the
        // characters are shared.
        return new CharArraySequence(m_array, m_offset, m_length);
    }

    CharArrayReference share(int offset, int length)
    {
        // The offset is already into the array; getSubSequence() adds m_offset before calling
        // this.
        return new CharArraySequence(m_array, offset, length);
    }
}
