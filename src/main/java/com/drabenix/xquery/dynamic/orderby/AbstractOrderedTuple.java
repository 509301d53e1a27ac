package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.cache.CacheSequence;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * AbstractOrderedTuple provides the base implementation of an OrderedTuple
 * for a sort table.  The underline CacheEntry is used to represent a result
 * tree branch and its position in the result is based on an order-by key.
 * Its role is to encapsulate the CacheEntry and to restrict and define the
 * members and methods available to concrete implementors of the OrderedTuple
 * class.  It's worth noting that the order-by key can be in the form of one
 * or more TypedValues only (e.g., a tuple of 1 TypedValue).
 */
public abstract class AbstractOrderedTuple implements OrderedTuple
{
	/**
	 * Owned by this tuple: clear() releases it and sets it to null, so every delegating method
	 * below fails on a cleared tuple.
	 */
	protected CacheEntry m_cacheEntry;	// The underline Cache entry...
	

	/**
	 * The entry is taken as given; no reference() call is made here, so the caller passes in
	 * whatever reference count the tuple should hold.
	 */
	public AbstractOrderedTuple(CacheEntry cacheEntry)
	{
		m_cacheEntry = cacheEntry;
		return;
	}
	
	
	
	// CacheEntry interface methods and members...
	
	public final CacheEntry getCacheEntry()
	{
		return m_cacheEntry;
	}
	
	/**
	 * Releases the entry and drops it, so the tuple cannot be used afterwards; subclasses extend
	 * this to release their keys as well.
	 */
	public void clear()
	{
		m_cacheEntry.release();
		m_cacheEntry = null;
	}
	
	public final int getId()
	{
		return m_cacheEntry.getId();
	}
	
	public final void reference()
	{
		m_cacheEntry.reference();
	}
	
	/**
	 * Release means full disposal here: it clears the tuple rather than only decrementing a count.
	 */
	public final void release()
	{
		clear();
	}
	
	public final void reset()
	{
		m_cacheEntry.reset();
	}
	
	public final int next(int name, CacheSequence cacheSequence, int offset, boolean idempotent)
	{
		return m_cacheEntry.next(name, cacheSequence , offset, idempotent);
	}

	public final void storeAll(int rootId, int next, QueryRuntime queryRuntime, OutputSequence outputSequence, int depth) throws TLException
	{
		m_cacheEntry.storeAll(rootId, next, queryRuntime, outputSequence, depth);
	}

	public final int storeNext(QueryRuntime queryRuntime, OutputSequence outputSequence, int depth, int current, int offset) throws TLException
	{
		return m_cacheEntry.storeNext(queryRuntime, outputSequence, depth, current, offset);
	}

	public final ItemType getItemType(QueryRuntime queryRuntime, int offset)
	{
		return m_cacheEntry.getItemType(queryRuntime, offset);
	}

	public final TypedValue bind(QueryRuntime queryRuntime, TypedValue value, boolean isTypeDynamic)
	{
		return m_cacheEntry.bind(queryRuntime, value, isTypeDynamic);
	}

	public final void flush()
	{
		m_cacheEntry.flush();
	}
	
	public final UniqueId getUniqueId()
	{
		return m_cacheEntry.getUniqueId();
	}

	public final void getDocumentURI(XSString documentURI) throws TLException
	{
		m_cacheEntry.getDocumentURI(documentURI);
	}

	public final void getNodeKind(XSString xsString) throws TLException
	{
		m_cacheEntry.getNodeKind(xsString);
	}

	public final void getNodeName(QueryRuntime queryRuntime, XSQName xsQName) throws TLException
	{
		m_cacheEntry.getNodeName(queryRuntime, xsQName);
	}

	/**
	 * The returned shadow comes from the wrapped entry, so its position and identifier are relative
	 * to that entry's branch.
	 */
	public final CacheEntry shadow(int position, int identifier)
	{
		return m_cacheEntry.shadow(position, identifier);
	}
}
