/*
 * Pools reference-counted buffers of a fixed default size on top of BaseObjectPool, and falls back
 * to unpooled buffers whenever the pool fails. newInstance asks the pool factory for the allocator
 * class chosen by the MONITOR_MEMORY option. If that fails, it returns a MockBufferManager that
 * creates a new buffer per request and ignores releases. initialize must run before acquire or
 * release, because it sets the pool bounds and the context used for logging. Pool errors are only
 * logged at debug level and never rethrown.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.PoolException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.npool.BaseObjectPool;
import com.drabenix.util.npool.PoolFactory;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.internal.LocalBufferAllocator;
import com.drabenix.xquery.internal.XQueryBufferAllocator;

public class BufferManager extends BaseObjectPool implements XQueryBufferAllocator {

	private ExecutionContext m_executionContext;
	private boolean m_isInitialized;
	
	private static final int DEFAULT_BUFFER_SIZE = 4096;
	
	private static final String UNIQUE_POOL_KEY = "xquery_memory_pool";
	
	public static final int MIN_MEMORY_POOL = 500;
	/**
	 * Defaults to 50 per megabyte of maximum heap: with a 1024 MB limit, 1024 * 50 = 51200. It is
	 * computed once, when the class loads.
	 */
	public static final int MAX_MEMORY_POOL = (int) (((Runtime.getRuntime().maxMemory() >> 20) * 50));
	
	/**
	 * Pool entries are created at the default size with a count of 0; acquire raises the count on
	 * each checkout.
	 */
	protected Object createContent() { return new ReferenceBuffer(this, DEFAULT_BUFFER_SIZE, 0); }
	protected boolean validateContent(Object content) { return true; }
	/**
	 * Delegates clearing to ReferenceBuffer.reset; the assert checks that the pool holds only
	 * ReferenceBuffers.
	 */
	protected void resetContent(Object content) {
		assert content instanceof ReferenceBuffer : "BufferManager::resetContent(): content is not a ReferenceBuffer.";
		((ReferenceBuffer) content).reset();
	}
	protected void expireContent(Object content) {
		assert content instanceof ReferenceBuffer : "BufferManager::resetContent(): content is not a ReferenceBuffer.";
		// No work to perform here
	}

	/**
	 * Sizes above 4096 produce a fresh buffer with reference count 1 that the pool never owns. If
	 * the pool fails, this logs and returns such an unpooled buffer instead.
	 */
	public Buffer acquire(int size) {
		
		assert(size >= 0) : "BufferManager::acquire(): size is negative.";
		assert(m_isInitialized) : "BufferManager::acquire(): not initialized.";
		
		// A request of 0 to 4096, such as 100, gets a pooled buffer of the default 4096 size even
		// when it asks for less. A request of 4097 or more, such as 5000, bypasses the pool.
		if (size > DEFAULT_BUFFER_SIZE) {
			
			return new ReferenceBuffer(size, 1);
			
		} else {
			
			try {
			
				ReferenceBuffer result = (ReferenceBuffer) checkout();
				
				/* increment the reference count */
				result.incrementReferenceCount();
				
				return result;
				
			} catch (PoolException pe) {
				
				/* log the error */
				debug(pe);
				
				/* fall back to an unpooled buffer */
				return new ReferenceBuffer(size, 1);
				
			}
			
		}
		
	}

	/**
	 * Hands the buffer back to the pool; a PoolException from checkin is logged and dropped, so
	 * the caller never sees it.
	 */
	public void release(Buffer buffer) {
		
		assert(buffer != null) : "BufferManager::release(): buffer is null.";
		assert(m_isInitialized) : "BufferManager::release(): not initialized.";
		
		try {
		
			checkin(buffer);
		
		} catch (PoolException pe) {
			
			/* log the error */
			debug(pe);
			
		}
		
	}

	/**
	 * Closes the whole pool; the assert expects every checked-out buffer to have been released
	 * first.
	 */
	public void release() {
		
		assert(getCheckedOutCount() == 0) : new StringBuffer().append("BufferManager::release(): ").append(getCheckedOutCount()).append(" buffers are still checked out!").toString();
		
		try {
		
			close();
		
		} catch (PoolException pe) {
			
			/* log the error */
			debug(pe);
			
		}
		
	}

	/**
	 * Reads the pool bounds from the context options, parsed as ints, with MIN_MEMORY_POOL and
	 * MAX_MEMORY_POOL as defaults when an option is absent. It also stores the context that debug
	 * logs through, so it must precede any acquire or release.
	 */
	public void initialize(ExecutionContext context) {
		
		CharArrayReference option1 = context.getOption(XQueryOptions.MIN_MEMORY_POOL_SIZE);
		CharArrayReference option2 = context.getOption(XQueryOptions.MAX_MEMORY_POOL_SIZE);
		
		setMinimumCapacity((option1 != null ? SimpleIntParser.parseInt(option1) : MIN_MEMORY_POOL));
		setMaximumCapacity((option2 != null ? SimpleIntParser.parseInt(option2) : MAX_MEMORY_POOL));
		
		m_executionContext = context;
		m_isInitialized = true;

	}

	public void shutDown() {
		
		/* free the resources */
		release();
		
	}

	/**
	 * Replaces only the context used for logging; the pool bounds stay as initialize set them.
	 */
	public final void setExecutionContext(ExecutionContext newExecutionContext) {
		m_executionContext = newExecutionContext;
	}
	
	/**
	 * The buffer from acquire(size) is unpooled when checkout fails; it is still assigned to the
	 * local allocator.
	 */
	public Buffer acquire(LocalBufferAllocator localBufferAllocator, int size) {
		
		assert(localBufferAllocator != null) : "BufferManager::acquire(): localBufferAllocator is null.";
		
		ReferenceBuffer result = (ReferenceBuffer) acquire(size);
		
		// assign the buffer to the local allocator
		result.assignOwner(localBufferAllocator);
		
		return result;
		
	}
	
	/**
	 * Returns an allocator that bypasses pooling entirely.
	 */
	public static final XQueryBufferAllocator safeMode() {
		return new MockBufferManager();
	}
	
	public static final XQueryBufferAllocator newInstance(ExecutionContext context) {
		
		PoolFactory factory = PoolFactory.getInstance();
		
		XQueryBufferAllocator result = null;
		
		CharArrayReference option = context.getOption(XQueryOptions.MONITOR_MEMORY);
		
		// Without MONITOR_MEMORY the factory gets this class's own name, otherwise the name of
		// MonitoredBufferAllocator. Each Class is loaded once and cached in the static fields
		// below.
		String clazz = (option == null ? (bufferManagerClass == null ? (bufferManagerClass = loadClass("com.drabenix.xquery.common.BufferManager")) : bufferManagerClass).getName() : (monitoredBufferAllocatorClass== null ? (monitoredBufferAllocatorClass = loadClass("com.drabenix.xquery.test.MonitoredBufferAllocator")) : monitoredBufferAllocatorClass).getName());
		
		try {
		
			result = (XQueryBufferAllocator) factory.createPool(UNIQUE_POOL_KEY, clazz);
		
		} catch (PoolException pe) {
			
			/* log the error */
			debug(context, pe);
			
			/* fall back to an unpooled allocator */
			result = new MockBufferManager();
			
		}

		return result;
		
	}
	
	/**
	 * Allocator used when pooling is off or unavailable. Every acquire builds a new buffer of the
	 * exact requested size with count 1, the local allocator is ignored, and release, initialize
	 * and shutDown do nothing.
	 */
	private static final class MockBufferManager implements XQueryBufferAllocator {

		public final void initialize(ExecutionContext context) {}

		public final void shutDown() {}

		public final Buffer acquire(int size) {
			return new ReferenceBuffer(this, size, 1);
		}

		public final void release(Buffer buffer) {}

		public final void release() {}

		public final Buffer acquire(LocalBufferAllocator localBufferAllocator,
				int size) {
			return acquire(size);
		}

        public final void setExecutionContext(ExecutionContext newExecutionContext) {}

	}
	
	/* private accessible */
	private final void debug(PoolException pe) {
		debug(m_executionContext, pe);
	}
	
	/**
	 * Logs only when debug logging is enabled. The context must be non-null, so the instance
	 * variant needs initialize or setExecutionContext to have run.
	 */
	private static final void debug(ExecutionContext context, PoolException pe) {
		
		Log logger = context.getLog();
		
		if (logger.isLoggingEnabledForDebug()) {
			
			logger.debug("BufferManager(): ", pe);
			
		}
		
	}	

	//  ******************************* Statics ************************************
	//
	//  *****************************************************************************************

	 static Class bufferManagerClass;
	 static Class monitoredBufferAllocatorClass;
	 
	 /**
	  * Turns a missing class into NoClassDefFoundError so callers need not handle the checked
	  * exception.
	  */
	 static final Class loadClass(String p_name) {
		 
		 try {
		 
			 return Class.forName(p_name);
			 
		 } catch (ClassNotFoundException cnfe) {
		 
			 throw new NoClassDefFoundError(cnfe.getMessage());
			 
		 }
		 
	 }
	 
}
