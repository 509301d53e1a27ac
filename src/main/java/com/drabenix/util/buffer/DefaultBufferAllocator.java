package com.drabenix.util.buffer;

import com.drabenix.util.CharString;

/**
 * An allocator that pools nothing: each buffer is new and is left to the garbage collector once
 * released.
 */
public class DefaultBufferAllocator implements BufferAllocator
{
    /**
     * Implements {@link BufferAllocator#acquire}.
     */
    public Buffer acquire(int size)
    {
        assert size >= 0 : "DefaultBufferAllocator::acquire(): size is negative.";
        // The buffer starts with one user, so the caller owns it without calling copyBuffer.
        return new DefaultBuffer(size);
    }

    /**
     * Implements {@link BufferAllocator#release(Buffer)}; the buffer is simply dropped.
     */
    public void release(Buffer buffer)
    {
    }

    /**
     * Implements {@link BufferAllocator#release()}; nothing is held.
     */
    public void release()
    {
    }

    /**
     * A buffer of a fixed size whose whole array is its content, counting its users.
     */
    private static final class DefaultBuffer extends CharString implements Buffer
    {
        /**
         * This field contains the number of users of this buffer.
         */
        private int m_users = 1;

        /**
         * This constructor creates a buffer with one user.
         * @param size the size in characters
         */
        DefaultBuffer(int size)
        {
            // The whole array is the content, so the length equals size and every character starts
            // as '\0'.
            super(new char[size]);
        }

        public synchronized Buffer copyBuffer()
        {
            m_users++;
            return this;
        }

        public synchronized boolean isInUse()
        {
            return m_users > 0;
        }

        public synchronized int getNumberOfUsers()
        {
            return m_users;
        }

        /**
         * The count stops at zero, so a release after the last user has no effect.
         */
        public synchronized void release()
        {
            if (m_users > 0) {
                m_users--;
            }
        }
    }
}
