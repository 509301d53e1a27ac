package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.cursor.RandomAccessCursor;
import com.drabenix.xquery.io.pushdown.UniqueIdSet;

/**
 * A hash join cursor.
 */
class ShallowHashJoinCursor implements HashCursor
{
    /**
     * The random access cursor.
     */
    private final RandomAccessCursor m_randomAccessCursor;

    /**
     * The output set.
     */
    private final UniqueIdSet m_uniqueIdSet;

    /**
     * Creates an empty output set; matches merge into it and mark passes it to the random access
     * cursor.
     */
    ShallowHashJoinCursor( RandomAccessCursor randomAccessCursor )
    {
        m_randomAccessCursor = randomAccessCursor;
        m_uniqueIdSet = new UniqueIdSet();
    }

    /**
     * Resets the underlying cursor and clears the collected matches, so a reused cursor starts
     * with no matches.
     */
    public final void reset()
        throws TLException
    {
        m_randomAccessCursor.resetCursor();
        m_uniqueIdSet.clear();
    }

    /**
     * Return the retrieval cursor.
     * 
     * @return retrieval cursor.
     */
    RandomAccessCursor getRandomAccessCursor()
    {
        return m_randomAccessCursor;
    }

    /**
     * Return the output set.
     * 
     * @return output set.
     */
    UniqueIdSet getMatchSet()
    {
        return m_uniqueIdSet;
    }

    /**
     * Open the cursor.
     * 
     * @return opened cursor.
     */
    ShallowHashJoinCursor open()
        throws TLException
    {
        m_randomAccessCursor.openCursor();
        return this;
    }

    /**
     * Mark the current cursor state.
     */
    void mark()
        throws TLException
    {
        // Passes the matches collected so far to the random access cursor as its target set.
        m_randomAccessCursor.target( m_uniqueIdSet );
    }

}
