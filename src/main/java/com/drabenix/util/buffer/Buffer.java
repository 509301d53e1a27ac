package com.drabenix.util.buffer;

import com.drabenix.util.CharArrayReference;

/**
 * A writable character buffer shared by reference count. Each user releases it once; when the
 * last user has released it, it goes back to its allocator.
 */
public interface Buffer extends CharArrayReference
{
    /**
     * Adds a user to this buffer and returns it.
     * @return Buffer this buffer
     */
    Buffer copyBuffer();

    /**
     * Returns whether this buffer has at least one user.
     * @return boolean
     */
    boolean isInUse();

    /**
     * Returns the number of users of this buffer.
     * @return int
     */
    int getNumberOfUsers();
}
