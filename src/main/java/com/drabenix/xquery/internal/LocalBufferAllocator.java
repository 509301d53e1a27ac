/*
 * Keeps a per-client record of the buffers it obtains from a shared XQueryBufferAllocator. Those
 * buffers can be handed back one at a time through release(Buffer), or all together through
 * cleanUp or release(). The outstanding set is guarded by its own monitor, and the cleanup flag
 * turns release(Buffer) into a no-op while cleanUp walks the set.
 */
package com.drabenix.xquery.internal;

import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *  This BufferAllocator acquires all buffers from the passed-in global allocator.
 **/
public class LocalBufferAllocator implements BufferAllocator {

    /*****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************
     *  Instance Variables.
     *****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************/

    /** The global buffer allocator. **/
    protected final     XQueryBufferAllocator       m_bufferAllocator;

    /** The buffers currently in use. **/
    protected final     Set                         m_outstanding;

    /** Cleanup mode state. **/
    protected boolean                               m_inCleanup;


    /*****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************
     *  Methods
     *****************************************************************************************
     *****************************************************************************************
     *****************************************************************************************/

    public LocalBufferAllocator(XQueryBufferAllocator bufferAllocator) {
        assert bufferAllocator != null : "LocalBufferAllocator(): bufferAllocator is null.";

        m_bufferAllocator = bufferAllocator;
        m_outstanding = new HashSet();
        m_inCleanup = false;
    }


    /**
     *  Implement the {@link BufferAllocator} interface
     **/
    public final Buffer acquire(int capacity) {
        // The shared allocator is called outside the lock, with this allocator passed as owner;
        // only the bookkeeping is synchronized.
        Buffer  buffer = m_bufferAllocator.acquire(this, capacity);

        synchronized (m_outstanding) {
            assert !m_inCleanup : "LocalBufferAllocator::acquire(): acquiring while in cleanup-mode.";

            m_outstanding.add(buffer);
        }

        return buffer;
    }


    /**
     *  Implement the {@link BufferAllocator} interface
     **/
    public final void release(Buffer buffer) {
        synchronized (m_outstanding) {
            // Releases are ignored while cleanUp runs, because cleanUp returns every buffer
            // itself. Java monitors are reentrant, so a call from the same thread would otherwise
            // change the set while cleanUp iterates it.
            if (!m_inCleanup) {
                assert buffer.getNumberOfUsers() == 0 : "LocalBufferAllocator::release(): Attempt to release a referenced buffer.";

                m_bufferAllocator.release(buffer);
                m_outstanding.remove(buffer);
            }
        }
    }


    /**
     *  Releases all outstanding buffers, then releases the global allocator.
     **/
    public final void release() {
        // Passing false means that, with assertions on, any buffer still in use at teardown trips
        // the unreleased-buffer assertion. The shared allocator is released only after every
        // outstanding buffer has been returned.
        cleanUp(false);
        m_bufferAllocator.release();
    }


    /**
     *  Releases all outstanding buffers and allows client code to continue allocate buffers.
     **/
    public final void cleanUp(boolean expectedCleanUp) {
        synchronized (m_outstanding) {
            m_inCleanup = true;

            for (Iterator i = m_outstanding.iterator(); i.hasNext(); ) {
                Buffer   buffer = (Buffer) i.next();

                assert buffer.isInUse() : "LocalBufferAllocator::cleanUp(): buffer has no outstanding references.";

                // Drops every remaining reference before the buffer goes back to the shared
                // allocator; a buffer with two users gets release() twice. expectedCleanUp only
                // decides whether that is asserted as acceptable.
                while (buffer.isInUse()) {
                    assert expectedCleanUp : "LocalBufferAllocator::cleanUp - unreleased buffer.";

                    buffer.release();
                }

                m_bufferAllocator.release(buffer);
            }

            // Clearing the set after the loop and then resetting the flag lets acquire run again.
            m_outstanding.clear();
            m_inCleanup = false;
        }
    }

}
