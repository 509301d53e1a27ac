package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.cache.CacheSequence;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.RawOutputSequence;

import java.util.Arrays;
import java.util.Comparator;

/**
 * AbstractSortTable provides the base implementation of sort table data structure
 * to store, reorder and reference points into a cache.
 */
public abstract class AbstractSortTable extends Cache implements InputSequence
{		
	/**
	 * Must be set by the concrete table before start(), next() or the accessors are called; the
	 * asserts below guard this.
	 */
	protected CacheSequence m_topLevel;		// The cache sequence to track the current top level cache entry
	protected boolean m_doStableSort;		// Flag indicates whether a *stable* sort algorithm should
											//  be used to sort the cache descriptor
	protected int m_index;					// Position or index in the result sequence
	
	protected AbstractSortTable(QueryRuntime queryRuntime, boolean doStableSort, int identifier)
	{
		super(queryRuntime, identifier);
		m_doStableSort = doStableSort;
		return;
	}

	
	
	
	// InputSequence interface methods and members...
	
	public final boolean isEmpty()
	{
		return m_topLevel.isEmpty();
	}
	
	public final void getProperty(TypedValue result, QName property)
	{
		m_topLevel.getProperty(result, property);
	}
	
	public final void getDocumentURI(XSString documentURI) throws TLException
	{
		assert(m_topLevel != null) : "AbstractSortTable::getDocumentURI(): m_topLevel is null.";
		m_topLevel.getDocumentURI(documentURI);
	}

	public final void getNodeKind(XSString xsString) throws TLException
	{
		assert(m_topLevel != null) : "AbstractSortTable::getNodeKind(): m_topLevel is null.";
		m_topLevel.getNodeKind(xsString);
	}

	public final void getNodeName(XSQName xsQName) throws TLException
	{
		assert(m_topLevel != null) : "AbstractSortTable::getNodeName(): m_topLevel is null.";
		m_topLevel.getNodeName(xsQName);
	}
	
	public final ItemType getItemType() throws TLException
	{
		assert(m_topLevel != null) : "AbstractSortTable::getItemType(): m_topLevel is null.";
		return m_topLevel.getItemType();
	}

	
	// Disallow these InputSequence interface methods below...
	public final void create(int axis, int inputMode, boolean isResetRequired) throws TLException
	{
		throw new UnsupportedOperationException();
	}
	public final void includeMetaNode(int parent, int index) throws TLException
	{
		throw new UnsupportedOperationException();
	}
	public final InputSequence load(int axis, int inputMode, boolean isResetRequired) throws TLException
	{
		throw new UnsupportedOperationException();
	}

	
	public final void start() throws TLException
	{
		assert(m_topLevel != null) : "AbstractSortTable::start(): m_topLevel is null.";
		m_topLevel.start();
	}
	
	/**
	 * Based on the descriptor count rather than the top-level sequence, so it goes false once
	 * next() has been called count times.
	 */
	public final boolean hasNext() throws TLException
	{
		return m_index < m_cacheDescriptor.getCount();
	}

	/**
	 * The index is advanced even when the sequence's next() returns false, so hasNext() still
	 * tracks the calls made.
	 */
	public final boolean next() throws TLException
	{
		m_index++;
		
		// Move down one cache entry or branch...
		return m_topLevel.next();
	}
	
	public final void storeAll(OutputSequence outputSequence, int storedLevel) throws TLException
	{
		assert(m_topLevel != null) : "AbstractSortTable::storeAll(): m_topLevel is null.";
		m_topLevel.storeAll(outputSequence, storedLevel);
	}
	
	public final void storeAsBinary(RawOutputSequence rawOutputSequence) throws TLException
	{
		assert(m_topLevel != null) : "AbstractSortTable::storeAsBinary(): m_topLevel is null.";
		m_topLevel.storeAsBinary(rawOutputSequence);
	}
	
	public void end() throws TLException
	{
		assert(m_topLevel != null) : "AbstractSortTable::end(): m_topLevel is null.";
		m_topLevel.end();
	}
	
	public final void reset()
	{
		assert(m_topLevel != null) : "AbstractSortTable::reset(): m_topLevel is null.";
		m_index = 0;
		m_topLevel.reset();
	}

	public final TypedValue getTypedValue()
	{
		assert(m_topLevel != null) : "AbstractSortTable::getTypedValue(): m_topLevel is null.";
		return m_topLevel.getTypedValue();
	}
	
	public final UniqueId getUniqueId() throws TLException
	{
		assert(m_topLevel != null) : "AbstractSortTable::getUniqueId(): m_topLevel is null.";
		return m_topLevel.getUniqueId();
	}
	
	public final int getPosition()
	{
		assert(m_topLevel != null) : "AbstractSortTable::getPosition(): m_topLevel is null.";
		return m_topLevel.getPosition();
	}

	/**
	 * The descriptor is cleared before the cache is flushed, so the tuples release their entries
	 * before the underlying cache storage goes away.
	 */
	public void flush()
	{
		// Clear the descriptor contents before flushing the cache...
		clear();
		super.flush();
		return;
	}
	
	/**
	 * Any open content is closed first, so the value is written as a separate, self-contained item
	 * with a header and footer.
	 */
	public void storeTypedValue(TypedValue typedValue) throws TLException
	{
		assert(m_cacheRenderer != null) : "Cache::storeCData(): m_cacheRenderer is null.";
		closePriorContent();
		m_cacheRenderer.putContentHeader(0, typedValue);
		m_cacheRenderer.storeTypedValue(typedValue);
		m_cacheRenderer.putAllFooter();
	}

	
	
	public abstract void key(TypedValue typedValue);
	
	
	/**
	 * Clears the tuples before the cache is closed, as flush() does.
	 */
	public void close()
	{
		clear();
		super.close();
	}
	
	/**
	 * Re-order the cache descriptors list according to the order-by key(s).  The
	 * ordering algorithm will be dependent on whether we want a stable sort.
	 */
	public void order() throws TLException
	{
		// Only the first count slots of the entries array hold tuples; the array may be longer, so
		// both sorts are bounded by count.
		int count = m_cacheDescriptor.getCount();

		// With zero or one tuple the order is already final, so the comparator is never built.
		if(count > 1)
		{
			CacheEntry[] entries = m_cacheDescriptor.getEntries();
			Comparator tupleComp = getComparator();
			
			// If we have a stable requirement, use Arrays.sort (which is
			//  stable), otherwise use the heap sort...
			if(!m_doStableSort)
			{
				// HeapSorter does not keep equal keys in arrival order, so it is only used when
				// stability is not required.
				HeapSorter.sort(entries, count, tupleComp);
			}
			else
			{
				// Arrays.sort on objects is a stable merge sort, so tuples with equal keys keep
				// their insertion order.
				Arrays.sort(entries, 0, count, tupleComp);
			}
		}

		return;
	}
	
	
	protected void clear()
	{
		// Flush the entries held by the cache descriptor...
		m_cacheDescriptor.flush();
	}

	
	
	
	protected abstract Comparator getComparator();
	

}
