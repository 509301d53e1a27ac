package com.drabenix.xquery.internal;

import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.xquery.ExecutionContext;

/**
 * Global allocator shared by LocalBufferAllocator instances, which pass themselves in on acquire
 * so buffers can be attributed to their owner.
 */
public interface XQueryBufferAllocator extends BufferAllocator {

    /**
     *  Initializes the allocator.
     **/
    void initialize(ExecutionContext context);


    /**
     *  Acquire a buffer for the specified {@link LocalBufferAllocator}.
     **/
    Buffer acquire(LocalBufferAllocator allocator, int capacity);


    /**
     *  Shuts down the allocator.
     **/
    void shutDown();
}
