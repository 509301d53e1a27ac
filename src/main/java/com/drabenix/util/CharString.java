package com.drabenix.util;

import java.io.Serializable;

/**
 * A plain character array reference that owns its characters. Sub-sequences share the array;
 * {@link #set(String)} replaces the content.
 */
public class CharString extends CharArrayWindow implements Serializable
{
    /**
     * This constructor creates a reference holding the characters of the string.
     * @param s the string
     */
    public CharString(String s)
    {
        // The super call has to come first, so it gets an empty window and set() fills in the
        // array.
        super(null, 0, 0);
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
        // The substring is copied again by set(); an out-of-range offset or length throws from
        // substring().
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
        // The new array is allocated in the super call, before the assertion can run, as Java
        // requires super first.
        super(new char[length], 0, length);
        assert array != null : "CharString::CharString(): array is null.";
        // Copying keeps later changes to the caller's array out of this string.
        System.arraycopy(array, offset, m_array, 0, length);
    }

    /**
     * This constructor creates a reference sharing a window of the array.
     */
    private CharString(char[] array, int offset, int length, boolean share)
    {
        // The flag only tells this signature apart from the copying one; the array is shared, not
        // copied.
        super(array, offset, length);
    }

    /**
     * Replaces the content with the characters of the string.
     * @param s the string
     */
    public void set(String s)
    {
        assert s != null : "CharString::set(): s is null.";
        // set() installs a fresh array, so sub-sequences taken before keep the old characters.
        m_array = s.toCharArray();
        m_offset = 0;
        m_length = m_array.length;
    }

    /**
     * A deep copy copies the characters; a shallow copy is this reference.
     */
    public CharArrayReference copy(boolean deep)
    {
        if (deep) {
            return new CharString(m_array, m_offset, m_length);
        }
        // A shallow copy is the same object, so a later set() shows through both.
        return this;
    }

    CharArrayReference share(int offset, int length)
    {
        // Shares the current array; a later set() on this string does not reach the sub-sequence.
        return new CharString(m_array, offset, length, true);
    }
}
