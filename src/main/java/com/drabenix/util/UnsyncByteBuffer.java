package com.drabenix.util;

/**
 * A growable, unsynchronized byte buffer.
 */
public class UnsyncByteBuffer implements ByteArrayReference
{
    /**
     * This field contains the bytes.
     */
    private byte[] m_buffer;

    /**
     * This field contains the number of bytes in use.
     */
    private int m_length;

    /**
     * This constructor creates an empty buffer.
     */
    public UnsyncByteBuffer()
    {
        // Starts with 256 bytes; ensureCapacity grows the buffer as needed.
        m_buffer = new byte[256];
        m_length = 0;
    }

    /**
     * Makes room for at least the given number of further bytes.
     */
    private void ensureCapacity(int extra)
    {
        int required = m_length + extra;
        if (required > m_buffer.length) {
            // The buffer doubles, or grows to exactly the required size when doubling is too
            // little. With length 200 in 256 bytes, appending 400 bytes gives 600, not 512.
            int size = m_buffer.length * 2;
            if (size < required) {
                size = required;
            }
            byte[] buffer = new byte[size];
            System.arraycopy(m_buffer, 0, buffer, 0, m_length);
            m_buffer = buffer;
        }
    }

    /**
     * Appends a byte.
     * @param b the byte
     * @return UnsyncByteBuffer this buffer
     */
    public UnsyncByteBuffer append(byte b)
    {
        // The full check skips the call on the common path, where there is room.
        if (m_length == m_buffer.length) {
            ensureCapacity(1);
        }
        m_buffer[m_length++] = b;
        return this;
    }

    /**
     * Appends part of the array.
     * @param bytes the bytes
     * @param offset the offset of the first byte
     * @param length the number of bytes
     * @return UnsyncByteBuffer this buffer
     */
    public UnsyncByteBuffer append(byte[] bytes, int offset, int length)
    {
        // Room is made before the copy, so bytes must cover offset to offset + length.
        ensureCapacity(length);
        System.arraycopy(bytes, offset, m_buffer, m_length, length);
        m_length += length;
        return this;
    }

    /**
     * Empties the buffer.
     */
    public void clear()
    {
        // The capacity is kept; old bytes stay in the array until overwritten.
        m_length = 0;
    }

    /**
     * Returns a new array holding the bytes.
     * @return byte[]
     */
    public byte[] copyBytes()
    {
        byte[] bytes = new byte[m_length];
        System.arraycopy(m_buffer, 0, bytes, 0, m_length);
        return bytes;
    }

    public byte[] getArray()
    {
        // This is the live array. Only the first getLength() bytes are meaningful, and a later
        // append may replace the array with a larger one, so a reference held from here can go
        // stale.
        return m_buffer;
    }

    public int getOffset()
    {
        return 0;
    }

    public int getLength()
    {
        return m_length;
    }

    /**
     * Returns a copy of the current bytes: the buffer is reused, so even a shallow copy cannot
     * share it.
     */
    public ByteArrayReference copy(boolean deep)
    {
        return new ByteArraySequence(copyBytes());
    }
}
