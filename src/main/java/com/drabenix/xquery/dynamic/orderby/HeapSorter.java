package com.drabenix.xquery.dynamic.orderby;

import java.util.Comparator;

/**
 * In-place ascending heap sort over the first count slots of an array. It uses a second array of
 * size count and is not stable.
 */
public class HeapSorter
{
	private Object[] m_userArray; // client's array
	private int m_count; // client's array size
	private Object[] m_offices; // heap array = "waiting rooms"
	private int m_lastIndex = -1; // index of last room in use
	private Comparator delegate;

	public static void sort(Object[] userArray, int count, Comparator compDel)
	{
		HeapSorter h = new HeapSorter();

		h.m_userArray = userArray;
		h.m_count = count;
		h.delegate = compDel;
		// Sized to count, so raidAllEmployeesBiggestFirst writes back exactly slots count-1 down
		// to 0.
		h.m_offices = new Object[h.m_count];
		h.m_lastIndex = -1; // mark heap as empty

		h.assignOffices();
		h.raidAllEmployeesBiggestFirst();
	}

	/**
	 * 1. Reserve next-larger index for new comer. 2. "Hire" by putting new guy
	 * in reserved office. 3. Challenge junior to boss.
	 */
	private void assignOffices() // build heap from array
	{
		// Fills the heap one element at a time, sifting each one up. This is O(N log N), not a
		// linear bottom-up heapify.
		for (int i = m_count-1; i >= 0; --i)
		{
			// Read from user array to a tmp heap array.
			// There will be m_count spaces in heap after this.
			int juniorIndex = ++m_lastIndex; // 1. reserve
			m_offices[juniorIndex] = m_userArray[i]; // 2. hire
			challenge(juniorIndex); // 3. challenge
		}
	}

	// Repeatedly read-and-remove root of heap until it is empty.
	// We will have saved all entries as a sorted array. O(N*log(N))
	private void raidAllEmployeesBiggestFirst()
	{
		// Each pass moves the current maximum to the highest unfilled slot, which leaves the array
		// ascending.
		for (int i = m_offices.length - 1; i >= 0; --i)
		{
			m_userArray[i] = m_offices[0]; // read biggest from root
			replaceVacancy(0); // remove it & replace with
			// lesser
		}
	}

	/** Challenge boss to client emplyee. If boss is smaller, promote him. */
	private void challenge(int juniorIndex)
	{
		Object junior = m_offices[juniorIndex];

		int bossIndex;
		// The parent of index i is (i-1)/2; for example, 5 and 6 both map to 2. Equal elements are
		// never swapped.
		while ((juniorIndex > 0) // anybody left to challenge?
		&& (delegate.compare(m_offices[bossIndex = (juniorIndex - 1)/ 2], junior)< 0))
		{
			m_offices[juniorIndex] = m_offices[bossIndex]; // promote the boss
			juniorIndex = bossIndex;
		}

		m_offices[juniorIndex] = junior;
	}

	/** Promote the bigger child into the vacancy until the bottom is reached. */
	private void replaceVacancy(
		int vacantIndex) // from root
	{
		// The root vacancy is refilled by promoting the larger child down the tree, then filling
		// the resulting leaf hole with the last element.
		while (vacantIndex < m_lastIndex) // until bottom reached
		{
			int peonAIndex = vacantIndex*2 + 1; // first employee of two
			if (peonAIndex > m_lastIndex) // is the vacancy a leaf node?
			{ // yes, no peons below
				promoteJuniorToVacancy(vacantIndex);
				break;
			}

			Object peonA = m_offices[peonAIndex]; // goliath

			int peonBIndex = peonAIndex + 1; // david
			if (peonBIndex > m_lastIndex) // is david past last leaf?
			{ // yes, means no david
				m_offices[vacantIndex] = peonA; // promote goliath
				vacantIndex = peonAIndex; // now goliath's office is vacant

				promoteJuniorToVacancy(vacantIndex);
				break;
			} // no, david is active

			Object peonB = m_offices[peonBIndex]; // david

			// On a tie, A is promoted.
			if (delegate.compare(peonA, peonB) < 0) // B is greater than A
			{
				m_offices[vacantIndex] = peonB; // promote larger B
				vacantIndex = peonBIndex; // continue with new child B
			} else
			// A is no smaller than B
			{
				m_offices[vacantIndex] = peonA; // promote larger A
				vacantIndex = peonAIndex; // continue with new child A
			}
		}
		// Shrinks the heap by one on every path, including when the vacancy is already at or past
		// the last index.
		m_lastIndex--;
		return;
	}

	/**
	 * Replace vacant with last active. If possible, treat new child as junior
	 * to challenge its parent.
	 */
	private void promoteJuniorToVacancy(int vacantIndex)
	{
		// If the vacancy is the last slot itself, nothing needs moving.
		if (vacantIndex < m_lastIndex) // if vacancy not after last
		// active
		{
			m_offices[vacantIndex] = m_offices[m_lastIndex]; // read
			challenge(vacantIndex);
		}
	}
}
