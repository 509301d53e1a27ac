package com.drabenix.xquery.test;

import com.drabenix.error.PoolException;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.common.BufferManager;
import com.drabenix.xquery.internal.LocalBufferAllocator;

/**
 * <b>MonitoredBufferAllocator</b> manages a pool of reference buffers.  'Buffer' here
 * refers to a slab of memory.  Each of the reference buffers has a default
 * capacity.  When a buffer is requested of a capacity which is not equal
 * to or less than the default capacity, a buffer is allocated of the exact
 * requested capacity.
 */

public class MonitoredBufferAllocator extends BufferManager {

  /**
   * Creates a new MonitoredReferenceBuffer.
   *
   * @return a new MonitoredReferenceBuffer.
   */
  protected final Object createContent() {
    // Pooled buffers get the default capacity, a back reference to this allocator, and a starting
    // reference count of 0. acquire raises the count when one is checked out.
    return new MonitoredReferenceBuffer(m_log,this,DEFAULT_BUFFER_SIZE,0);
  }

  /**
   * Always return {@code true}.
   *
   * @return {@code true}.
   */
  protected final boolean validateContent(Object content) {
    return true;
  }

  /**
   * Resets a buffer.
   *
   * @param content the buffer to reset.
   */
  protected final void resetContent(Object content) {
    // Called on a buffer as it goes back to the pool, so the next checkout starts empty.
    assert content instanceof MonitoredReferenceBuffer
         : "BufferManager::resetContent(): " +
           "content is not a ReferenceBuffer.";
    ((MonitoredReferenceBuffer)content).reset();
  }

  /**
   * Checks that the expired content is a MonitoredReferenceBuffer.
   *
   * @param content the buffer to expire.
   */
  protected final void expireContent(Object content) {
    assert content instanceof MonitoredReferenceBuffer
         : "BufferManager::resetContent(): " +
           "content is not a ReferenceBuffer.";
  }

  /**
   * Returns a ReferenceBuffer from the pool.  A ReferenceBuffer is only 
   * acquired from the pool when size is less than or equal to the 
   * default size of the buffer.  Each time the buffer is <em>acquired</em>,
   * its reference count is incremented.  When size is greater than the
   * default size, a new buffer of the requested size is allocated.
   * Returns null if the pool fails.
   *
   * @param size the minimum requested capacity of the buffer.
   */
  public final Buffer acquire(int size) {
    // Requests above 4096 bypass the pool. For example, 5000 yields a fresh 5000-capacity buffer
    // whose reference count already starts at 1.
    assert size >= 0 : "MonitoredBufferAllocator::acquire(): size is negative.";
    // size greater than default buffer size?
    if (size > DEFAULT_BUFFER_SIZE) {
      // yes, allocate buffer
      return new MonitoredReferenceBuffer(m_log,size,1);
    }
    // no, return reference buffer
    try {
      MonitoredReferenceBuffer buffer = (MonitoredReferenceBuffer)checkout();
      // Captures the current stack so the point of acquisition can be reported later for this
      // buffer.
      buffer.setDebugThrowable(new Throwable());
      buffer.incrementReferenceCount();
      // Marks the buffer live again. Without this, a buffer reused from the pool would still carry
      // the released state from its last use.
      buffer.m_isReleased = false;
      return buffer;
    } catch (PoolException poolException) {
      // Pool failures are logged at debug level only, and the caller sees null.
      debug(poolException);
      return null;
    }
  }

  /**
   * Puts the ReferenceBuffer into the pool.
   *
   * @param buffer the buffer to return to the pool.
   */
  public final void release(Buffer buffer) {
    assert buffer != null : "MonitoredBufferAllocator::release(): buffer is null.";
    try {
      checkin(buffer);
    } catch (PoolException poolException) {
      debug(poolException);
    }
  }

  /**
   * Releases the entire buffer pool.
   */
  public final void release() {
    // Closing the pool with buffers still checked out would leave those holders with buffers from
    // a closed pool. The assert reports how many are outstanding.
    assert getCheckedOutCount() == 0
         : "BufferManager::release(): " +
           getCheckedOutCount()
         + " buffers are still checked out!";
    try {
      close();
    } catch (PoolException poolException) {
      debug(poolException);
    }
  }

  /**
   * Initialize the buffer allocator.
   *
   * @param executionContext the context whose <em>Log</em> is logged to.
   */
  public void initialize(ExecutionContext executionContext) {
    // Must run before any pool failure is reported, since debug reads m_log.
    m_log = executionContext.getLog();
  }

  /**
   * Returns a ReferenceBuffer from the pool.  This method records the identity
   * of the owning allocator.
   *
   * @param localBufferAllocator the owning allocator.
   * @param size the minimum requested capacity of the buffer, must not be negative.
   */
  public final Buffer acquire(LocalBufferAllocator localBufferAllocator,int size) {
    assert localBufferAllocator != null
         : "BufferManager::acquire(): " +
           "localBufferAllocator is null.";
    MonitoredReferenceBuffer buffer = (MonitoredReferenceBuffer)acquire(size);
    // Records which local allocator holds the buffer.
    buffer.assignOwner(localBufferAllocator);
    return buffer;
  }

  private final void debug(PoolException e) {
    // Skips building the log entry when debug logging is off.
    if (m_log.isLoggingEnabledForDebug()) {
      m_log.debug("BufferManager(): ",e);
    }
  }
  
  protected Log m_log;

  /**
   * Capacity of pooled buffers and the cutoff above which acquire allocates outside the pool.
   */
  private static final int DEFAULT_BUFFER_SIZE = 4096;

}
