package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.UniqueIdSet;

/**
 * This is a base class for a bucket header in a hash table. The bucket header
 * maintains an array of entries associated with the same bucket. An entry is
 * nothing but a (value, unique id set) pair, where the value = key value and
 * unique id set = set of unique ids of nodes whose keys hash to the same value.
 */
public class ShallowHashJoinBucketHeader
{
    /**
     * Group of entries.
     */
    private UniqueIdSetEntry[] m_entries;

    /**
     * Number of entries.
     */
    private int m_count;
    
    /**
     * Constructor.
     */
    public ShallowHashJoinBucketHeader()
    {
        // Starts with room for 32 entries; the array grows only when a new key is added.
        m_entries = new UniqueIdSetEntry[ENTRY_ARRAY_SIZE];
        m_count = 0;
    }
    
    /**
     * Compute or estimate the size in memory of this bucket header and all 
     * members.
     * 
     * @return estimated size in memory.
     */
    public final long estimateSizeInMemory()
    {
        // A rough count of 4 bytes for the header plus 4 per entry reference plus each entry's own
        // estimate.
        long estimatedSizeInMemory = 4;

        for( int i = 0; i < m_count; ++i )
        {
            estimatedSizeInMemory += 4;
            estimatedSizeInMemory += m_entries[i].estimateSizeInMemory();
        }

        return estimatedSizeInMemory;
    }

    /**
     * Add the input node to the list of possible matches associated with this
     * hash key value.
     * 
     * @param hashCode        hash code value for key value.
     * @param key             key value of input node.
     * @param input           input node pointer.
     */
    public void map( int hashCode, TypedValue key, InputSequence input )
        throws TLException
    {
        assert key != null :
            "HashJoinBucketHeader::map(): key is null.";

        // Linear search of the bucket. The stored hash code is compared first, so the full key
        // comparison runs only when the codes are equal.
        boolean found = false;
        UniqueIdSetEntry entry = null;
        for( int i = 0; i < m_count && !found; ++i )
        {
            entry = m_entries[i];
            if( entry.m_hashCode == hashCode )
                found = ( key.compare( entry.m_value ) == 0 );
        }

        // If the key is new then there is no matching entry. Create a new
        // entry and insert it in the bucket header.
        if( !found )
        {
            // The array grows one slot early, when the next insert would fill it. Doubling
            // m_count, which is length minus one, gives 62 slots from 32.
            if( m_count + 1 == m_entries.length )
            {
                UniqueIdSetEntry[] tmp = new UniqueIdSetEntry[ m_count << 1 ];
                System.arraycopy( m_entries, 0, tmp, 0, m_count );
                m_entries = tmp;
            }
            // A new entry keeps a copy of the key, so the caller may reuse its TypedValue after
            // map returns.
            m_entries[ m_count++ ] =
                ( entry = new UniqueIdSetEntry(
                    hashCode,
                    input.getUniqueId(),
                    key ) );
        }

        // If we do have a matching entry then just add the input node to this 
        // entry's input node pointer list.
        else
            entry.addUniqueId( input.getUniqueId() );
    }

    /**
     * Cursor through all entries in the bucket header to match nodes whose 
     * key values qualify.
     * 
     * @param input           input sequence (not used).
     * @param hashCode        hash code value for key.
     * @param key             key associated with output node.
     * @param nodeSet         set of qualifying nodes.
     * 
     * @return outcome of the match attempt.
     */
    public int match( InputSequence input, int hashCode, TypedValue key,
        UniqueIdSet nodeSet )
        throws TLException
    {
        assert key != null :
            "HashJoinTable::match(): typedValue is null.";

        // Returns 0 when no entry has an equal hash code and an equal key, and otherwise returns
        // the value from bind, which is 1.
        int index = 0;
        for( int i = 0; i < m_count; ++i )
        {
            UniqueIdSetEntry entry = m_entries[i];
            // Mapping compares keys the same way, so keys of equal value share one entry.
            if( entry.m_hashCode == hashCode &&
                key.compare( entry.m_value ) == 0 )
            {
                index = entry.bind( nodeSet );
                break;
            }
        }
        return index;
    }

    /**
     * Flush all entries in the bucket array.
     */
    public void flush()
    {
        // Walks the whole array, not just m_count entries, and skips slots that were never filled.
        for( int i = m_entries.length; --i >= 0; )
        {
            UniqueIdSetEntry n = m_entries[i];
            if( n != null )
                n.flush();
        }
    }

    /**
     * Return number of entries in this bucket header.
     * 
     * @return number of entries.
     */
    public int getCount()
    {
        return m_count;
    }

    /**
     * Inner class representing a single entry for a single key value indexed by
     * this bucket header operator.
     */
    private class UniqueIdSetEntry
    {
        /**
         * Hash code value of key value.
         */
        private int m_hashCode;

        /**
         * Hash key value associated with this entry.
         */
        private TypedValue m_value;
        
        /**
         * Set of unique ids of nodes whose hash keys evaluate to m_value.
         */
        private UniqueIdSet m_uniqueIdSet;

        /**
         * Constructor.
         * 
         * @param hashCode        hashcode value for key value.
         * @param uniqueId        unique id associated with input.
         * @param key             key value.
         */
        public UniqueIdSetEntry( int hashCode, UniqueId uniqueId,
            TypedValue key )
        {
            // Each entry starts with the unique id of the node that created it.
            m_uniqueIdSet = new UniqueIdSet();
            m_uniqueIdSet.add( uniqueId );
            m_value = key.copyValue( true );
            m_hashCode = hashCode;
        }

        /**
         * @see ShallowHashJoinBucketHeader#estimateSizeInMemory
         */
        public final long estimateSizeInMemory()
        {
            // Estimates the key at 4 bytes per unit of length, plus 4 bytes for the hash code.
            return m_uniqueIdSet.estimateSizeInMemory() +
                ( m_value.length() << 2 ) + 4;
        }

        /**
         * Add an input node to the internal set of unique ids.
         * 
         * @param uniqueId        unique id of input node whose key value
         *                        evaluates to the hash key value of this entry.
         */
        public final void addUniqueId( UniqueId uniqueId )
        {
            m_uniqueIdSet.add( uniqueId );
        }

        /**
         * Return the internal set of unique ids of input nodes whose key values
         * evaluate to the hash key value for this entry.
         * 
         * @return set of unique ids of matching input nodes.
         */
        public final UniqueIdSet getUniqueIdSet()
        {
            return m_uniqueIdSet;
        }

        /**
         * Return the hash key value for this entry.
         * 
         * @return hash key value.
         */
        public final TypedValue getValue()
        {
            return m_value;
        }

        /**
         * Merge the set of input nodes of this entry into the given set.
         * 
         * @param       uniqueIdSet
         */
        public final int bind( UniqueIdSet uniqueIdSet )
        {
            // Adds this entry's node ids to the caller's set by merging, so results from several
            // matches build up until the set is cleared.
            uniqueIdSet.merge( m_uniqueIdSet );
            return 1;
        }

        /**
         * Release the value of this entry.
         */
        public final void flush()
        {
            // After flush the value is null, so this entry must not be matched or sized again.
            m_value.release();
            m_value = null;
        }
    }

    private static final int ENTRY_ARRAY_SIZE = 32;
}
