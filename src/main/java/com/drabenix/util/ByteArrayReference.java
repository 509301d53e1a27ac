package com.drabenix.util;

/**
 * A byte sequence backed by a window onto a byte array.
 */
public interface ByteArrayReference
{
    /**
     * Returns the backing array.
     * @return byte[]
     */
    byte[] getArray();

    /**
     * Returns the offset of the first byte in the backing array.
     * @return int
     */
    int getOffset();

    /**
     * Returns the number of bytes.
     * @return int
     */
    int getLength();

    /**
     * Returns a copy: a deep copy owns its bytes, a shallow copy may share them.
     * @param deep true for a deep copy
     * @return ByteArrayReference
     */
    ByteArrayReference copy(boolean deep);
}
