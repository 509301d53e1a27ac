/*
 * Holds the cache descriptor that a DeepHashJoinTable probe fills with matched entries, and
 * describes the class and its getter through static ClassInfo and MethodInfo.
 */
package com.drabenix.xquery.join.hash;

import com.drabenix.xquery.cache.CacheDescriptor;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * Cursor of a DeepHashJoinTable, collecting the matched entries in a cache descriptor.
 */
public class DeepHashJoinCursor implements HashCursor {

    private final CacheDescriptor m_cacheDescriptor;

    DeepHashJoinCursor() {
        super();
        m_cacheDescriptor = new CacheDescriptor();
    }

    /**
     * Flushes the descriptor and then leaves its cache entries, so the cursor can be reused for
     * the next probe key.
     */
    public final void reset() {
        m_cacheDescriptor.flush();
        m_cacheDescriptor.leaveCacheEntries();
    }

    public final CacheDescriptor getCacheDescriptor() {
        return m_cacheDescriptor;
    }
    
    public final static ClassInfo CLASS = new ClassInfo(classForName("com.drabenix.xquery.join.hash.DeepHashJoinCursor"));
    public final static MethodInfo GET_CACHE_DESCRIPTOR = new MethodInfo(classForName("com.drabenix.xquery.join.hash.DeepHashJoinCursor"), "getCacheDescriptor"
        , classForName("com.drabenix.xquery.cache.CacheDescriptor"));
    
    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the static field
     * initializers above need no try block.
     */
    static final Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
