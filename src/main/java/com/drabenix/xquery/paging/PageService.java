package com.drabenix.xquery.paging;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;

import java.io.IOException;
import java.util.List;

/**
 * The interface to a paging service.
 * <p>
 * A paging service provides facilities for storing, retrieving, and
 * removing pages from a storage system. A normally implementation
 * of this interface will support the notion of virtual memory management,
 * or accessing a storage system, in terms of relatively small blocks
 * of logical data (including adjacent or non-adjacent data units, 
 * ensuring the integrity of such units either through copying data
 * or utilizing a reference counting algorithm. 
 * <p>
 * This interface provides a high-level API for interacting with a
 * paging service. Clients requiring their own 'service sessions' 
 * thread-independent of those imposed by an application or API 
 * through which the current execution context operates may surmise that 
 * a service-level session provides a convenient scoping mechanism 
 * through which page transactions may be operated. Clients that do not 
 * require such concept can forego the notion of a session as defined by this 
 * interface and focus on simple page-level transactions such as performing 
 * reads and writes to pages or accumulating pages or contiguous data into sets.
 */
public interface PageService
{
	/**
	 * Begins a transaction with the paging service.
	 * @return the newly-begun transaction
	 * @throws IOException
	 * @throws TLException
	 */
	PageSession begin() throws IOException, TLException;

	/**
	 * Begins a shared transaction with the paging service.
	 * @param sharedId the identifier of the shared transaction or null if
	 * a new shared transaction is to be created and identified upon return
	 * @param expires the date and time when data processed in the 
	 * transaction shall expire and discarded
	 * @return the new or already existing shared transaction identified
	 * by the identifier specified
	 * @throws IOException
	 * @throws TLException
	 */
	PageSession begin(CharArrayReference sharedId, long expires)
		throws IOException, TLException;

	/**
	 * Pages the contexts of the provided buffer.
	 * @param session the transaction from which writing shall occur
	 * @param buffer the buffer from which to page
	 * @return the unique identifier of the page to which the buffer 
	 * contents have been written
	 * @throws IOException
	 * @throws TLException
	 */
	PageKey page(PageSession session, Buffer buffer)
		throws IOException, TLException;

	/**
	 * Returns a channel into which page writes are to be performed with
	 * implicit buffering and context-switching.
	 * @param session the transaction from which writing shall occur
	 * @param pageSet the channel into which data is to be output to through
	 * the pages within the page set
	 * @return the writing channel
	 * @throws IOException
	 */
	PageWriter page(PageSession session, List pageSet) throws IOException;

	/**
	 * Copies the data referenced by the provided identifier into this service
	 * and places its contents into a buffer static to and of a size 
	 * determined by this service (typically a multiple of the processor's
	 * page size) and returns that buffer to the caller.
	 * @param session the transaction from which page reading shall occur
	 * @param pageKey the unique identifier of the page to retrieve
	 * @param buffers a class responsible for allocating buffers of 
	 * a size preferred by this service
	 * @return the buffer into which the data specified by the provided
	 * identifier has been copied or null if the identifier is not known to this
	 * service
	 * @throws IOException
	 * @throws TLException if the identifier or buffer does not meet the 
	 * requirements of this service
	 */
	Buffer retrieve(PageSession session, PageKey pageKey, BufferAllocator buffers)
		throws IOException, TLException;

	/**
	 * Copies the data referenced by the provided identifier into this service
	 * and places its contents into a buffer static to and of a size 
	 * determined by this service (typically a multiple of the processor's
	 * page size) and returns that buffer to the caller.
	 * @param session the transaction from which page reading shall occur
	 * @param pageKey the unique identifier of the page to retrieve
	 * @param buffer the buffer into which data from the page shall be copied
	 * @return the provided buffer
	 * @throws IOException
	 * @throws TLException if the identifier or buffer is not of an appropriate
	 * type or size as required by this service
	 */
	Buffer retrieve(PageSession session, PageKey pageKey, Buffer buffer)
		throws IOException, TLException;

	/**
	 * Returns a page page reader capable of reading from a sequence of pages.
	 * @param session the transaction from which page reading shall occur
	 * @param pages the set of pages to transfer to the channel returned
	 * @return a reader capable of traversing through the referenced pages
	 * @throws IOException
	 */
	PageReader retrieve(PageSession session, List pages)
		throws IOException, TLException;

	/**
	 * Ends the provided transaction with this service.
	 * @param session the transaction to be ended
	 * @throws IOException
	 * @throws TLException if the transaction was not previously begun
	 * or has otherwise not been previously registered with this service
	 */
	void end(PageSession session) throws IOException, TLException;

	/**
	 * Ends the shared transaction identified by the provided identifier.
	 * @param identifier the identifier of the shared transaction to end
	 * @throws IOException
	 * @throws TLException
	 */
	void end(CharArrayReference identifier) throws IOException, TLException;

}
