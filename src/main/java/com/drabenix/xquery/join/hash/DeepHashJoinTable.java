/*
 * Maps non-empty join keys to in-memory cache entries, so one key can lead to several entries.
 * During mapping, createCacheEntry opens an entry and endCacheEntry closes it and makes it the
 * current entry. Calls to map then bind keys to that entry. An entry that no key was mapped to is
 * released when the next one is created or when endMapping runs. Probing goes through match, which
 * fills the cache descriptor of a DeepHashJoinCursor from the bucket the key hashes to.
 */
package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.cache.InMemoryCacheEntry;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.test.XQueryTestOptions;

/**
 * DeepHashJoinTable maps keys to in-memory cache entries, allowing several entries per key.
 */
public class DeepHashJoinTable extends Cache implements HashJoin {

    protected String m_identity;
    protected HashJoinBucketHeader[] m_headers;
    /**
     * Bit mask equal to the bucket array length minus one; it acts as a modulo only because that
     * length is a power of two.
     */
    protected int m_modulo;

    // last cache entry created, kept by the table itself rather than by the cache renderer
    private CacheEntry m_cacheEntry;
    private boolean m_isShared;
    /**
     * True once a non-empty key has been mapped to the current entry since the last
     * createCacheEntry.
     */
    private boolean m_isEntryMapped;

    public DeepHashJoinTable(QueryRuntime runtime, int estimatedSizeInMemory) {
        super(runtime, estimatedSizeInMemory);
        assert runtime != null : "HashJoinTable(): queryRuntime is null.";
        // initialize the headers:
        m_headers = new HashJoinBucketHeader[DEFAULT_INITIAL_SIZE];
        // With 2048 buckets the mask is 2047, so hash 5000 gives index 5000 & 2047 = 904, and a
        // negative hash such as -1 still gives a valid index, 2047.
        m_modulo = DEFAULT_INITIAL_SIZE - 1;
    }

    public final long estimateSizeInMemory() {
        return 0;
    }

    public final CacheEntry createCacheEntry(int bufferSize) {
        assert m_cacheRenderer != null : "HashJoinTable::createCacheEntry(): m_cacheRenderer is null.";

        // Drops the previous entry if no key ever pointed to it, since no bucket holds a way to
        // reach it.
        if (m_cacheEntry != null && !m_isEntryMapped) {
        	// the existing entry has not been mapped, delete it from the cache:
        	m_cacheEntry.reference();
        	m_cacheEntry.release();
        }
        // create a new in-memory entry
        CacheEntry cacheEntry = new InMemoryCacheEntry(m_counter, bufferSize);
        // The counter gives each entry its own number; the mapped flag restarts for the new entry.
        m_counter++;
        m_isEntryMapped = false;

        // proceed to the sub-call:
        m_cacheRenderer.start(cacheEntry);
        return cacheEntry;
    }

    public void endCacheEntry(CacheEntry cacheEntry, boolean addToDescriptor) {
        assert m_cacheRenderer != null : "HashJoinTable::endCacheEntry(): m_cacheRenderer is null.";
        assert cacheEntry != null : "HashJoinTable::endCacheEntry(): cacheEntry is null.";
        assert addToDescriptor : "HashJoinTable::endCacheEntry(): addToDescriptor is false.";

        m_cacheRenderer.end(cacheEntry);
        // Becomes the entry that the following map calls bind keys to.
        m_cacheEntry = cacheEntry;
    }

    // This method initializes the already instantiated hash table.
    public final void initialize(boolean isShared, String identity, String toBeHashed, String toBeMatched, QueryRuntime runtime) {
        m_isShared = isShared;
        m_identity = identity;
    }

    public final HashCursor openCursor(boolean sameDoc, String doc, InputSequence input) throws TLException {
        return new DeepHashJoinCursor();
    }

    public void map(InputSequence input, TypedValue key) throws TLException {
        assert key != null : "HashJoinTable::map(): key is null.";

        // Empty keys are not stored, so an entry seen only with empty keys stays unmapped and is
        // released later.
        if (!key.isEmpty()) {
            m_isEntryMapped = true;
            // The key must be a CharArrayReference; match hashes the same way, so equal keys land
            // in the same bucket.
            int hashCode = ((CharArrayReference)key).hashCode();
            int index = hashCode & m_modulo;

            // find the bucket, create it if needed:
            HashJoinBucketHeader header;

            header = m_headers[index];
            // Buckets are created lazily, on the first key that hashes to this index.
            if (header == null) {
                header = new HashJoinBucketHeader();
                m_headers[index] = header;
            }

            // add the key, mapped to the current cache entry:
            header.map(hashCode, key, m_cacheEntry);
        }
    }

    public int match(HashCursor cursor, TypedValue key) throws TLException {
        assert key != null : "HashJoinTable::match(): typedValue is null.";

        int result = 0;
        int recomputedHashCode = ((CharArrayReference)key).hashCode();
        int index = recomputedHashCode & m_modulo;
        HashJoinBucketHeader header = m_headers[index];

        // An absent bucket means no match and a result of 0; otherwise the bucket adds matched
        // entries to the cursor's descriptor, so the cursor must be a DeepHashJoinCursor.
        if (header != null)
            result = header.match(recomputedHashCode, key, ((DeepHashJoinCursor)cursor).getCacheDescriptor());

        return result;
    }

    public final void mark(HashCursor cursor) throws TLException {
    }

    public void close() {
        super.close();
        // Flushes every non-empty bucket after the base cache has closed.
        for (int idx = m_headers.length; --idx >= 0;)
        {
            HashJoinBucketHeader header = m_headers[idx];
            if (header != null)
                header.flush();
        }
    }

    public final HashJoin profile(QueryRuntime rt) {
        return new ProfiledHashJoin(this, XQueryTestOptions.isHashTracingEnabled(rt));
    }

    public final void beginMapping() {
    }

    public final void endMapping() {
        // Releases the last entry if no key was mapped to it, as createCacheEntry does for earlier
        // entries.
        if (m_cacheEntry != null && !m_isEntryMapped) {
        	// the existing entry has not been mapped, delete it from the cache:
        	m_cacheEntry.reference();
        	m_cacheEntry.release();
        }
    }

    /**
     * Same lookup as match(HashCursor, TypedValue); the hash properties are not used.
     */
    public final int match(HashProperties properties, HashCursor cursor, TypedValue key)
        throws TLException
    {
        assert key != null : "HashJoinTable::match(): typedValue is null.";

        int result = 0;
        int recomputedHashCode = ((CharArrayReference)key).hashCode();
        int index = recomputedHashCode & m_modulo;
        HashJoinBucketHeader header = m_headers[index];

        if (header != null)
            result = header.match(recomputedHashCode, key, ((DeepHashJoinCursor)cursor).getCacheDescriptor());

        return result;
    }

    public final String getIdentity() {
        return m_identity;
    }

    public final boolean isShared() {
        return m_isShared;
    }

    public final HashJoin getActual() {
        return this;
    }

    // Size of the initial hash join table.
    private static final int DEFAULT_INITIAL_SIZE = 2048;

    //
    // Definition of the static ClassInfo used in the generated code:
    //
    public final static ClassInfo CLASS = new ClassInfo(classForName("com.drabenix.xquery.join.hash.DeepHashJoinTable"));
    /**
     * Describes the (QueryRuntime, int) constructor for the generated code.
     */
    public final static MethodInfo CONSTRUCTOR = new ConstructorInfo(classForName("com.drabenix.xquery.join.hash.DeepHashJoinTable"),
    		new Class[] { classForName("com.drabenix.xquery.QueryRuntime"), int.class });

    static final Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
