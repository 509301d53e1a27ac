package com.drabenix.xquery.functions;

import java.util.Iterator;

public class SignaturesIterator
implements Iterator
{
	public SignaturesIterator(Iterator functions)
	{
		m_functions = functions;
	}

	/**
	 * Reads ahead, once the signatures of the current descriptor are used up, and keeps the
	 * descriptor in m_next, so calling hasNext again does not skip descriptors.
	 */
	public final boolean hasNext()
	{
		if (m_next == null && m_index >= m_count)
		{
			m_next = getNextDescriptor();
		}
		return (m_next != null || m_index < m_count);
	}

	/**
	 * Yields one declaration string per signature of each descriptor. Returns null when the
	 * iterator is exhausted instead of throwing NoSuchElementException.
	 */
	public final Object next()
	{
		Object next;

		if (m_next != null)
		{
			// We HAVE to BUFFER the next function descriptor,
			// otherwise .next() will FAIL if .hasNext() was called
			// and returned TRUE before it.
			m_functionDescriptor = m_next;

			// We HAVE to RESET m_next because m_next MUST be live
			// iff and only if hasNext was called AND returned true
			// when it was called after the last next call.
			m_next = null;
			m_index = 0;
			m_count = m_functionDescriptor.getSignatures().length;
		}
		else
		if ( (m_functionDescriptor == null) || (m_index >= m_count) )
		{
			m_functionDescriptor = getNextDescriptor();
			m_index = 0;
			m_count = (m_functionDescriptor != null) ? m_functionDescriptor.getSignatures().length : 0;
		}

		if (m_functionDescriptor != null)
		{
			// A descriptor with no signatures makes toSignature's bounds assertion fail.
			next = m_functionDescriptor.toSignature(m_index++);
		}
		else
		{
			next = null;
			m_index = 0;
			m_count = 0;
		}
		return next;
	}

	/**
	 * Removal is unsupported; with assertions disabled the call does nothing.
	 */
	public final void remove()
	{
		// removal is not supported
		assert(false);
	}

	private final FunctionDescriptor getNextDescriptor()
	{
		FunctionDescriptor descriptor = null;
		// Skips EXPERIMENTAL descriptors; the registry iterator must return only
		// FunctionDescriptor objects, or the cast fails.
		while ( (descriptor == null) && m_functions.hasNext() )
		{
			descriptor = (FunctionDescriptor)m_functions.next();
			// we DONT want to return the EXPERIMENTAL !!!
			if (descriptor.getLevelOfSupport() == FunctionDescriptor.EXPERIMENTAL)
			{
				descriptor = null;
			}
		}
		return descriptor;
	}

	private final Iterator m_functions;
	private FunctionDescriptor m_functionDescriptor;
	private int m_index;
	private int m_count;
	private FunctionDescriptor m_next;
}
