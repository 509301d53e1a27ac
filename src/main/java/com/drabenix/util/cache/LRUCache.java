package com.drabenix.util.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of limited size that drops its least recently used entry when a new entry would exceed
 * the size. Getting or putting an entry counts as a use. The methods are synchronized on the
 * cache, which callers may also lock to iterate.
 */
public class LRUCache
{
    /**
     * This field contains the entries, in order of use (least recent first).
     */
    private final LinkedHashMap m_entries;

    /**
     * This constructor creates a cache.
     * @param capacity the largest number of entries kept
     */
    public LRUCache(final int capacity)
    {
        // The check runs only with assertions on. With capacity 0, every put would drop its own
        // entry.
        assert capacity > 0 : "LRUCache(): capacity is not positive.";
        // With access order true, get moves the entry to the end. A read therefore changes the
        // map, which is why get is synchronized too.
        m_entries = new LinkedHashMap(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest)
            {
                // This runs after each insert, so the size never stays above capacity. With
                // capacity 2, putting a third key drops the least recently used one.
                return size() > capacity;
            }
        };
    }

    /**
     * Returns the value stored under a key and marks it as used.
     * @param key the key
     * @return Object the value, or null if the key is not (or no longer) cached
     */
    public synchronized Object get(Object key)
    {
        return m_entries.get(key);
    }

    /**
     * Stores a value under a key, dropping the least recently used entry if the cache is full.
     * @param key the key
     * @param value the value
     * @return Object the value stored before under the key, or null
     */
    public synchronized Object put(Object key, Object value)
    {
        return m_entries.put(key, value);
    }

    /**
     * Stores a value under a key; the same as {@link #put}.
     * @param key the key
     * @param value the value
     */
    public synchronized void add(Object key, Object value)
    {
        m_entries.put(key, value);
    }

    /**
     * Removes the entry of a key.
     * @param key the key
     * @return Object the value removed, or null
     */
    public synchronized Object remove(Object key)
    {
        return m_entries.remove(key);
    }

    /**
     * Returns an iterator over the values, least recently used first; its remove() removes the
     * entry. The caller must hold the lock of the cache while iterating.
     * @return Iterator
     */
    public synchronized Iterator iterator()
    {
        // A get or put on the cache during iteration reorders the entries, and the iterator then
        // throws ConcurrentModificationException.
        return m_entries.values().iterator();
    }
}
