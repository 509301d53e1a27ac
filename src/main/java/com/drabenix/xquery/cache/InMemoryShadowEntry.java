package com.drabenix.xquery.cache;

import com.drabenix.util.CharArrayReference;

/**
 * A view onto a window of another entry's offset table; references and release go to that entry.
 */
class InMemoryShadowEntry extends InMemoryCacheEntry
{
    InMemoryShadowEntry(final InMemoryCacheEntry cacheEntry, final int begin, final int offset)
    {
        super(cacheEntry);
        m_cacheEntry = cacheEntry;
        m_begin = begin;
        // The span counts offset table slots from begin, two slots per identifier and position
        // pair.
        m_span = offset;

    } // end InMemoryShadowEntry(InMemoryCacheEntry, int, int)

    public final void reference()
    {
        m_cacheEntry.reference();

    } // end reference()

    public final void release()
    {
        m_cacheEntry.release();

    } // end release()

    public final void flush()
    {
        // only reset the count; the shared data is left untouched
        m_count = 0;

    } // end flush()

    public final int next(final int identifier, final CacheSequence cacheSequence, int mark, final boolean idempotent)
    {
        // Searching never starts before this shadow's window.
        if (mark < m_begin)
            mark = m_begin;

        if (mark - m_begin < m_span)
        {
            // check if the parent sequence is specified
            int offset;
            if (cacheSequence != null)
            {
                // get the current position from the cacheSequence
                offset = cacheSequence.m_position;
                // A parent sequence further along moves the search up to its position.
                if (mark < offset)
                {
                    mark = offset;
                    offset = 0;

                }

                // locate the next offset position for this identifier
                while (mark < m_offsetTable.length && mark - m_begin < m_span)
                {
                    if (m_offsetTable[mark] == identifier)
                    {
                        if (!idempotent)
                        {
                            // set the components of the data index
                            offset = m_offsetTable[mark + 1];
                            // Splits the position packed by getCurrentPosition(): upper bits pick
                            // the buffer, the low 16 bits give the index.
                            m_currentBuffer = offset >> 16;
                            m_aryIndex = offset & 0xFFFF;
                            final CharArrayReference reference = m_references[m_currentBuffer];
                            m_array = reference.getArray();
                            m_end = reference.getOffset() + reference.getLength();

                            // parse the unique identifier component of the cache header
                            parseUniqueId();

                        }

                        // add 2 for the offset entry
                        return mark + 2;

                    }
                    // Meeting the parent's identifier ends the search, since later matches belong
                    // to another parent node.
                    if (m_offsetTable[mark] == cacheSequence.m_identifier)
                        return -1;

                    mark += 2;
                }
            }
            else
            {
                // navigate the current entry without regard to a parent sequence
                while (mark < m_offsetTable.length && mark - m_begin < m_span)
                {
                    if (m_offsetTable[mark] == identifier)
                    {
                        if (!idempotent)
                        {
                            // set the components of the data index
                            offset = m_offsetTable[mark + 1];
                            m_currentBuffer = offset >> 16;
                            m_aryIndex = offset & 0xFFFF;
                            final CharArrayReference reference = m_references[m_currentBuffer];
                            m_array = reference.getArray();
                            m_end = reference.getOffset() + reference.getLength();

                            // parse the unique identifier component of the cache header
                            parseUniqueId();

                        }

                        // add 2 for the offset entry
                        return mark + 2;

                    }
                    mark += 2;
                }
            }
        }

        // the next identifier is outside the bounds of the shadow entry
        return -1;

    } // end next(int, CacheSequence, int, boolean)

    public final void reset()
    {
        // a shadow entry has nothing to reset
    } // end reset()

    protected InMemoryCacheEntry shadowCaster()
    {
        return m_cacheEntry;

    } // end shadowCaster()

    protected InMemoryCacheEntry m_cacheEntry;
    protected int m_begin;
    protected int m_span;

}
