package com.drabenix.util;

/**
 * A byte array reference onto a window of a caller's array; the bytes are not copied.
 */
public class ByteArraySequence implements ByteArrayReference
{
    /**
     * This field contains the array.
     */
    private final byte[] m_array;

    /**
     * This field contains the offset of the window.
     */
    private final int m_offset;

    /**
     * This field contains the length of the window.
     */
    private final int m_length;

    /**
     * This constructor creates a reference onto the whole array.
     * @param array the array
     */
    public ByteArraySequence(byte[] array)
    {
        // A null array throws NullPointerException on array.length before the assertion is
        // reached.
        this(array, 0, array.length);
    }

    /**
     * This constructor creates a reference onto a window of the array.
     * @param array the array
     * @param offset the offset of the window
     * @param length the length of the window
     */
    public ByteArraySequence(byte[] array, int offset, int length)
    {
        assert array != null : "ByteArraySequence::ByteArraySequence(): array is null.";
        m_array = array;
        // Offset and length are not checked against the array; the caller keeps them in bounds.
        m_offset = offset;
        m_length = length;
    }

    public byte[] getArray()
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

    /**
     * A deep copy copies the bytes; a shallow copy is this reference.
     */
    public ByteArrayReference copy(boolean deep)
    {
        if (deep) {
            // The copy holds only the window, so its offset is 0 and its length m_length.
            byte[] array = new byte[m_length];
            System.arraycopy(m_array, m_offset, array, 0, m_length);
            return new ByteArraySequence(array);
        }
        // The fields are final, so handing out this reference shares the caller's array, not a
        // movable window.
        return this;
    }
}
