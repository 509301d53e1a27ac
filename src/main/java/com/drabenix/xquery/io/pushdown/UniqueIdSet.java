/*
 * Collects node unique ids grouped by document URI in a growable array of Entry objects, each
 * holding one URI and a growable int array of ids. add appends to the most recently created entry
 * while the URI stays the same and otherwise starts a new entry, so one document can end up in
 * several entries. contains scans every entry for a matching URI and id. merge folds another set
 * into this one, merging the id arrays of documents that already have an entry and appending the
 * other set's remaining Entry objects themselves.
 */
package com.drabenix.xquery.io.pushdown;

import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.codegen.CodeGenerator;

import java.util.ArrayList;
import java.util.Iterator;

public class	UniqueIdSet
{
	public static final CharArrayReference	CP_NAME =
															CodeGenerator.internalizeClassName(
																UniqueIdSet.class);

	/**
	 * Grows by ENTRY_ALLOCATION_SIZE slots whenever it is full; only the first m_count slots are
	 * live.
	 */
	private Entry[] m_entries = new Entry[ENTRY_ALLOCATION_SIZE];
	private int m_count;
	/**
	 * The entry that the next add for the same URI extends; clear resets it to null.
	 */
	private Entry m_current;

	private static final int ENTRY_ALLOCATION_SIZE = 16;

	/**
	 * Yields the live Entry objects in insertion order.
	 */
	public final Iterator iterator()
	{
		return new ArrayIterator(m_entries, m_count);
	}

	/**
	 * Checks every entry whose URI matches, where two null URIs also count as a match, so ids
	 * split across several entries for one document are all searched.
	 */
	public final boolean contains(CharArrayReference documentURI, int uniqueId)
	{
		boolean result = false;
		for (int i = 0; !result && i < m_count; i++)
		{
			Entry entry = m_entries[i];
			if (
				((documentURI == null) && (entry.m_documentURI == null)) ||
				((documentURI != null) && (entry.m_documentURI != null) &&
					documentURI.equals(entry.m_documentURI)))
			{
				for (int j = 0; j < entry.m_count; j++)
				{
					if (entry.m_nodeIds[j] == uniqueId)
					{
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	public final void add(UniqueId uniqueId)
	{
		// Stores the result of copy(true) instead of the reference returned by getDocumentId.
		CharArrayReference documentURI = (uniqueId.getDocumentId()).copy(true);
		int id = uniqueId.getUniqueId();

		// A URI change starts a new entry: adds for documents A, A, B, A give three entries: A
		// with two ids, then B, then A.
		if ((m_current == null) || (!(m_current.checkDocumentURI(documentURI))))
		{
			m_current = new Entry(documentURI);
			m_current.add(id);
			addEntry(m_current);
		}
		else
		{
			m_current.add(id);
		}
	}

	/**
	 * Only resets the counters; the old entries stay in the array until addEntry overwrites them.
	 */
	public void clear()
	{
		m_count = 0;
		m_current = null;
	}

	/**
	 * For each incoming entry, the first matching entry here is merged with it. Unmatched entries
	 * are collected and appended after the loop, so findDocumentEntry only ever searches this
	 * set's existing entries.
	 */
	public void merge(UniqueIdSet uniqueIdSet)
	{
		Iterator uniqueIdsToConsume = uniqueIdSet.iterator();
		ArrayList entrysToAdd = new ArrayList(uniqueIdSet.m_count);

		while (uniqueIdsToConsume.hasNext())
		{
			Entry nextToConsume = (Entry)uniqueIdsToConsume.next();
			Entry match = findDocumentEntry(nextToConsume.getDocumentURI());
			if (match == null)
			{
				entrysToAdd.add(nextToConsume);
			}
			else
			{
				// merge the two sorted identifier arrays, dropping duplicates
				int [] idArray1 = match.getNodeIdentifiers();
				int array1count = match.getSize();
				int [] idArray2 = nextToConsume.getNodeIdentifiers();
				int array2count = nextToConsume.getSize();
				// Sized for the case with no duplicates; e.g. [1,3,5] and [3,4] allocate 5 slots
				// and fill 4 with 1,3,4,5.
				int [] result = new int[array1count + array2count];

				int offset1 = 0, offset2 = 0, resultOffset = 0;

				while ((offset1 < array1count) && (offset2 < array2count)) 
				{
					if (idArray1[offset1] < idArray2[offset2]) 
					{
						result[resultOffset] = idArray1[offset1];
						offset1++;
					}
					else if (idArray1[offset1] > idArray2[offset2]) 
					{
						result[resultOffset] = idArray2[offset2];
						offset2++;
					}
					else 
					{
						result[resultOffset] = idArray1[offset1];  // two values were equal, insert one and advance both offsets
						offset1++;
						offset2++;
					}
					resultOffset++;
				}

				// first array is leftover
				if (offset1 < array1count)
				{
					while(offset1 < array1count)
					{
						result[resultOffset] = idArray1[offset1];
						offset1++;
						resultOffset++;
					}
				}
				else
				{
					// the second array is leftover
					while(offset2 < array2count)
					{
						result[resultOffset] = idArray2[offset2];
						offset2++;
						resultOffset++;
					}
				}
				match.setNodeIdentifiers(result);
				// The count becomes the number of values written, which is less than the array
				// length when duplicates were dropped.
				match.m_count = resultOffset;
			}
		}
		Iterator completeEntriesToAdd = entrysToAdd.iterator();
		while (completeEntriesToAdd.hasNext())
		{
			addEntry((Entry)completeEntriesToAdd.next());
		}
	}

	/**
	 * Counts entries, not ids: 3 entries give 8 + 3*48 = 152 bytes.
	 */
	public final long estimateSizeInMemory()
	{
		// We estimate 48 bytes per entry in the set
		return 8 + ((long)m_count * (long)48);
	}

	private final Entry findDocumentEntry(CharArrayReference documentURI)
	{
		boolean result = false;
		for (int i = 0; !result && i < m_count; i++)
		{
			Entry entry = m_entries[i];
			if (
				((documentURI == null) && (entry.m_documentURI == null)) ||
				((documentURI != null) && (entry.m_documentURI != null) &&
					documentURI.equals(entry.m_documentURI)))
			{
				return entry;
		   }
		}
		return null;
	}

	/**
	 * A full array of 16 slots is copied into one of 32, and so on.
	 */
	private void addEntry(Entry entry)
	{
		if (m_count == m_entries.length)
		{
			Entry[] entries =
									new Entry[m_count + ENTRY_ALLOCATION_SIZE];
			System.arraycopy(m_entries, 0, entries, 0, m_count);
			m_entries								= entries;
		}
		m_entries[m_count] = entry;
		++m_count;
	}
	/**
	 * Holds one document's ids in the order they were added; add neither sorts nor removes
	 * duplicates.
	 */
	public static final class	Entry
	{
		private CharArrayReference	m_documentURI;
		private int[]				m_nodeIds;
		private int				m_count;

		private static final int	ALLOCATION_BLOCK_SIZE = 4;

		private Entry(CharArrayReference documentURI)
		{
			assert documentURI != null : "UniqueIdSet(): documentURI is null.";

			m_documentURI = documentURI;
			m_nodeIds = new int[ALLOCATION_BLOCK_SIZE];
		}
		public final CharArrayReference getDocumentURI()
		{
			return m_documentURI;
		}
		public final int[] getNodeIdentifiers()
		{
			return m_nodeIds;
		}
		public final void setNodeIdentifiers(int[] nodeIds)
		{
			m_nodeIds = nodeIds;
		}
		public final int getSize()
		{
			return m_count;
		}

		public final void add(int identifier)
		{
			// Grows four slots at a time: 4, 8, 12.
			if (m_count == m_nodeIds.length)
			{
				int[] nodeIds = new int[m_count + ALLOCATION_BLOCK_SIZE];
				System.arraycopy(m_nodeIds, 0, nodeIds, 0, m_count);
				m_nodeIds = nodeIds;
			}
			m_nodeIds[m_count] = identifier;
			++m_count;
		}
		protected boolean checkDocumentURI(CharArrayReference documentURI)
		{
			// Returns false when exactly one URI is null, true when both are null, and otherwise
			// the result of equals.
			return !((m_documentURI == null) ^ (documentURI == null)) ? ((documentURI == null) ||
							m_documentURI.equals(documentURI)) : false;
		}
	}
}
