package com.drabenix.util;

import java.io.Serializable;

/**
 * A plain character array reference that owns its characters. Sub-sequences share the array;
 * {@link #set(String)} replaces the content.
 */
public class CharString implements CharArrayReference, Serializable
{
    /**
     * This field contains the backing array.
     */
    private char[] m_array;

    /**
     * This field contains the offset of the first character in the array.
     */
    private int m_offset;

    /**
     * This field contains the number of characters.
     */
    private int m_length;

    /**
     * This constructor creates a reference holding the characters of the string.
     * @param s the string
     */
    public CharString(String s)
    {
        set(s);
    }

    /**
     * This constructor creates a reference holding a copy of part of the string.
     * @param s the string
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public CharString(String s, int offset, int length)
    {
        this(s.substring(offset, offset + length));
    }

    /**
     * This constructor creates a reference holding a copy of the characters.
     * @param array the characters
     */
    public CharString(char[] array)
    {
        this(array, 0, array.length);
    }

    /**
     * This constructor creates a reference holding a copy of part of the array.
     * @param array the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     */
    public CharString(char[] array, int offset, int length)
    {
        assert array != null : "CharString::CharString(): array is null.";
        m_array = new char[length];
        System.arraycopy(array, offset, m_array, 0, length);
        m_offset = 0;
        m_length = length;
    }

    /**
     * This constructor creates a reference sharing a window of the array.
     */
    private CharString(char[] array, int offset, int length, boolean share)
    {
        m_array = array;
        m_offset = offset;
        m_length = length;
    }

    /**
     * Replaces the content with the characters of the string.
     * @param s the string
     */
    public void set(String s)
    {
        assert s != null : "CharString::set(): s is null.";
        m_array = s.toCharArray();
        m_offset = 0;
        m_length = m_array.length;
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
        assert index >= 0 && index < m_length : "CharString::charAt(): index out of range.";
        return m_array[m_offset + index];
    }

    public CharSequence subSequence(int start, int end)
    {
        return getSubSequence(start, end);
    }

    public CharArrayReference getSubSequence(int start, int end)
    {
        assert start >= 0 && start <= end && end <= m_length : "CharString::getSubSequence(): range out of bounds.";
        return new CharString(m_array, m_offset + start, end - start, true);
    }

    /**
     * A deep copy copies the characters; a shallow copy is this reference.
     */
    public CharArrayReference copy(boolean deep)
    {
        if (deep) {
            return new CharString(m_array, m_offset, m_length);
        }
        return this;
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
        return new String(m_array, m_offset, m_length);
    }
}
