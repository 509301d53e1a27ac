package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.xquery.cache.CacheEntry;

/**
 * A cache entry together with its order-by key.
 */
public interface OrderedTuple extends CacheEntry {

	/**
	 * Returns the cache entry the tuple orders.
	 */
	CacheEntry getCacheEntry();

	/**
	 * Releases the entry; the tuple cannot be used afterwards.
	 */
	void clear();
}
