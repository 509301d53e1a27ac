package com.drabenix.xquery.dynamic.distinct;

import com.drabenix.xml.types.TypedValue;

/**
 * A node of the linked list of one bucket of <code>HashDistinctFilter</code>.
 */
final class DistinctBucketEntry {

	/**
	 * The hash code of the value.
	 */
	final int m_hashCode;

	/**
	 * The value; set to null when the filter is cleared.
	 */
	TypedValue m_typedValue;

	/**
	 * The next entry of the bucket, or null.
	 */
	DistinctBucketEntry m_next;

	/**
	 * Creates a <code>DistinctBucketEntry</code>.
	 *
	 * @param hashCode The hash code of the value.
	 * @param typedValue The value, owned by the entry.
	 */
	DistinctBucketEntry(final int hashCode, final TypedValue typedValue) {
		// The hash is final and set once, so it stays usable after clearing sets m_typedValue to
		// null.
		m_hashCode = hashCode;
		m_typedValue = typedValue;
	}
}
