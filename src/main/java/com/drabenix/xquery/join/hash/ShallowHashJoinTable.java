/*
 * Indexes nodes by key in a fixed array of 2048 lazily created buckets, chosen by masking the
 * key's hash code, and probes it with the same hash and key comparison. map files each non-empty
 * key's node unique id into its bucket. match merges the unique ids stored under an equal key into
 * the cursor's match set, and mark hands that set to the cursor's random access cursor as its
 * target. Keys must be CharArrayReference instances and inputs given to openCursor must be
 * RandomAccessCursor instances, since both are cast without checks. The array never grows, so more
 * keys only lengthen the buckets' entry lists.
 */
package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.cursor.RandomAccessCursor;
import com.drabenix.xquery.test.XQueryTestOptions;

/**
 * The hash join table.
 */
public class ShallowHashJoinTable implements HashJoin
{
    /**
     * The identity given for this table.
     */
    protected String m_identity;
    
    /**
     * The headers in the hash.
     */
    protected ShallowHashJoinBucketHeader[] m_headers;
    
    /**
     * The mask applied to hash codes to select a bucket.
     */
    protected int m_modulo;

    
    /**
     * Is this table shared?
     */
    private boolean m_isShared;

    /**
     * Estimated memory footprint.
     */
    private long m_estimatedSizeInMemory;

    /**
     * Constructor.
     */
    public ShallowHashJoinTable()
    {
        m_headers = new ShallowHashJoinBucketHeader[ DEFAULT_INITIAL_SIZE ];
        // The size is a power of two, so length - 1 (2047) is a mask that keeps the low eleven
        // bits of a hash code; e.g. 5000 & 2047 = 904, and negative codes such as -1 also land in
        // 0..2047 (here 2047).
        m_modulo =  m_headers.length - 1;
    }

    /**
     * @see IndexStructure#estimateSizeInMemory()
     */
    public final long estimateSizeInMemory()
    {
        // Zero marks the estimate as not yet computed; after the first call the stored figure is
        // returned without walking the buckets again.
        if( m_estimatedSizeInMemory == 0 )
        {
            // Four bytes per bucket slot, e.g. 2048 << 2 = 8192, plus the estimate of each bucket
            // that has been created.
            m_estimatedSizeInMemory = m_headers.length << 2;
            for( int i = 0; i < m_headers.length; ++i )
            {
                ShallowHashJoinBucketHeader h = m_headers[i];
                if( h != null )
                    m_estimatedSizeInMemory += h.estimateSizeInMemory();
            }
        }
        return m_estimatedSizeInMemory;
    }

    /**
     * Initialize the hash table.
     * 
     * @param identity
     *            The identity of this hash table.
     */
    public final void initialize(
        boolean isShared,
        String identity,
        String toBeHashed,
        String toBeMatched,
        QueryRuntime queryRuntime )
    {
        // Sharing is sticky: once any initialization passes true, the table stays shared.
        m_isShared = m_isShared || isShared;
        m_identity = identity;
    }

    /**
     * @see HashJoin#openCursor(boolean, String, InputSequence)
     */
    public final HashCursor openCursor(
        boolean sameDoc,
        String doc,
        InputSequence input ) throws TLException {
        // The input must be a RandomAccessCursor; the new cursor is opened before it is returned.
        return new ShallowHashJoinCursor(
            ( RandomAccessCursor )input ).open();
    }    
    
    /**
     * @see HashJoin#map(InputSequence,TypedValue)
     */
    public final void map( InputSequence input, TypedValue key )
        throws TLException
    {
        assert key != null : "HashJoinTable::map(): key is null.";

        // Ignore the empty key values build a hash entry only for non-empty
        // key values.
        if( !key.isEmpty() )
        {
            // match uses the same cast and hash, so a probing key reaches the bucket where an
            // equal mapped key was stored.
            int code = ( ( CharArrayReference )key ).hashCode();
            int index = code & m_modulo;
            // A bucket is created only when a key first lands in its slot.
            ShallowHashJoinBucketHeader header = m_headers[index];
            if( header == null )
            {
                header = new ShallowHashJoinBucketHeader();
                m_headers[index] = header;
            }
            header.map( code, key, input );
        }
    }

    /**
     * @see HashJoin#match( HashCursor, TypedValue )
     */
    public final int match( HashCursor cursor, TypedValue key )
        throws TLException
    {
        assert key != null :
            "HashJoinTable::match(): typedValue is null.";

        int result = 0;
        // Unlike map, this method does not filter empty keys; they are hashed and looked up like
        // any other key.
        int code = ( ( CharArrayReference )key ).hashCode();
        int index = code & m_modulo;

        ShallowHashJoinCursor c = ( ShallowHashJoinCursor )cursor;
        ShallowHashJoinBucketHeader header = m_headers[index];
        // A missing bucket leaves the result at 0. Otherwise the bucket returns 1 after merging
        // the matching unique ids into the cursor's set, which accumulates across matches until
        // the cursor is reset.
        if( header != null )
            result = header.match( null, code, key, c.getMatchSet() );
        return result;
    }

    /**
     * @see HashJoin#mark(HashCursor)
     */
    public final void mark( HashCursor cursor )
        throws TLException
    {
        (( ShallowHashJoinCursor )cursor).mark();
    }

    /**
     * @see HashJoin#close()
     */
    public final void close() { }

    /**
     * @see HashJoin#profile(QueryRuntime)
     */
    public final HashJoin profile( QueryRuntime queryRuntime )
    {
        // Whether the profiler traces calls follows the query runtime's test options.
        return new ProfiledHashJoin(
            this,
            XQueryTestOptions.isHashTracingEnabled( queryRuntime ) );
    }

    /**
     * @see HashJoin#beginMapping()
     */
    public final void beginMapping() { }

    /**
     * @see HashJoin#endMapping()
     */
    public final void endMapping() { }

    /**
     * @see HashJoin#match(HashProperties,HashCursor,TypedValue)
     */
    public final int match(
        HashProperties hashProperties,
        HashCursor cursor,
        TypedValue key )
        throws TLException
    {
          // The properties argument is ignored; this table keeps no per-match properties.
          return match( cursor, key );
    }

    /**
     * @see HashJoin#getIdentity()
     */
    public final String getIdentity()
    {
        return m_identity;
    }

    /**
     * @see HashJoin#isShared()
     */
    public final boolean isShared()
    {
        return m_isShared;
    }

    /**
     * @see HashJoin#getActual()
     */
    public final HashJoin getActual()
    {
        return this;
    }

    /**
     * The info of this class.
     */
    public static final ClassInfo CLASS =
        new ClassInfo( ShallowHashJoinTable.class );

    /**
     * The info of the no-arg constructor method.
     */
    public static final MethodInfo CONSTRUCTOR =
        new ConstructorInfo( ShallowHashJoinTable.class );

    /**
     * 2048 buckets; this must stay a power of two for the mask set in the constructor to reach
     * every slot.
     */
    private static final int DEFAULT_INITIAL_SIZE = 1 << 11;
}
