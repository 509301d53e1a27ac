package com.drabenix.util.buffer;

/**
 * Hands out character buffers and takes them back.
 */
public interface BufferAllocator
{
    /**
     * Returns a buffer of at least the given size, with one user.
     * @param size the size in characters
     * @return Buffer
     */
    Buffer acquire(int size);

    /**
     * Takes back a buffer that has no more users.
     * @param buffer the buffer
     */
    void release(Buffer buffer);

    /**
     * Releases this allocator and everything it holds.
     */
    void release();
}
