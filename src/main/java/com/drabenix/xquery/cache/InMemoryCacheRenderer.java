package com.drabenix.xquery.cache;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;

/**
 * Writes cache entries into pooled char buffers; when one fills, its used part is attached to the
 * entry and the next buffer comes off the stack that ensureCapacity filled.
 */
public class InMemoryCacheRenderer extends CacheRenderer
{
    public InMemoryCacheRenderer(final BufferAllocator bufferAllocator)
    {
        assert bufferAllocator != null : "InMemoryCacheRenderer(): bufferAllocator is null.";
        m_bufferAllocator = bufferAllocator;
        m_stack = new Stack();

        // initialize the buffer and array
        m_buffer = m_bufferAllocator.acquire(CACHE_BUFFER_SIZE);
        assert m_buffer != null : "InMemoryCacheRenderer(): m_buffer is null.";
        m_array = m_buffer.getArray();

        // get the origin and offset
        m_originating = m_buffer.getOffset();
        m_offset = m_originating;

        // get the length
        m_length = m_buffer.getLength() + m_offset;

        // initialize the docURI portion of the cache entry
        m_docURI = null;

    } // end InMemoryCacheRenderer(final BufferAllocator)

    public final void start(final CacheEntry cacheEntry)
    {
        // sanity check that the cacheEntry is an InMemoryCacheEntry
        assert cacheEntry instanceof InMemoryCacheEntry : "InMemoryCacheRenderer::start(): cacheEntry is not an InMemoryCacheEntry.";

        // initialize the state variables
        m_processed = 0;
        m_offsetTableSize = 0;
        // The mark is relative to the buffer's origin; an entry may start after data already
        // written by an earlier entry in the same buffer.
        m_mark = m_offset - m_originating;

        // assign the current entry
        m_entry = (InMemoryCacheEntry)cacheEntry;
    }

    public final void end(final CacheEntry cacheEntry)
    {
        // sanity check that the cacheEntry exists and is the m_entry
        assert m_entry != null : "InMemoryCacheRenderer::end(): m_entry does not exist.";
        assert m_entry == cacheEntry : "InMemoryCacheRenderer::end(): cacheEntry not m_entry.";

        // attach the data
        attach();

        // transfer the offset table
        m_entry.copyOffsetTable(m_offsetTable, m_offsetTableSize);
        m_entry = null;

    } // end end(final CacheEntry)

    public boolean hasData(CacheEntry entry)
    {
        // True only once something has been written past the mark of the current entry.
        return m_offset - m_originating > m_mark;
    }

    protected void ensureCapacity(final int binarySize, final int characterSize)
    {
        // sanity check that we are in the process of creating a cache entry
        assert m_entry != null;

        // adjust the binary size
        final int characterCapacity = (binarySize + 1 >> 1) + characterSize;
        int deficit = characterCapacity - (m_length - m_offset);

        // push additional buffers upon the stack if we need more capacity
        while (deficit > 0)
        {
            m_stack.push(m_bufferAllocator.acquire(CACHE_BUFFER_SIZE));
            deficit -= CACHE_BUFFER_SIZE;

        }

    } // end ensureCapacity(int, int)

    protected final void writeShort(int value)
    {
        // check if the buffer is full
        if (m_offset == m_length)
            fetch();

        // write the value into the array
        m_array[m_offset] = (char)value;
        m_offset += 1;

    } // end writeShort(int)

    protected void writeString(final CharArrayReference charArrayReference)
    {
        final char[] rhs;
        int offset, length, remaining;

        // check that the string exists
        if (charArrayReference != null && (rhs = charArrayReference.getArray()) != null)
        {
            offset = charArrayReference.getOffset();
            length = charArrayReference.getLength();

            // sanity check that the resulting string reference is less than 64K
            assert length < 64 * 1024 : "InMemoryCacheRenderer::writeString(): string lengths must be < 64K.";

            // write the offset and the length
            writeShort(length);

            // copy the string into this entry, possibly across several buffers
            remaining = m_length - m_offset;
            // Fills the rest of the current buffer, then continues at the start of the next one,
            // whose whole length is free.
            while (length > remaining)
            {
                System.arraycopy(rhs, offset, m_array, m_offset, remaining);
                length -= remaining;
                offset += remaining;
                m_offset += remaining;

                fetch();
                // After fetch() m_offset is at the buffer's origin, so its full length is
                // available.
                remaining = m_length - m_offset;
            }

            // final copy of the string into the entry
            System.arraycopy(rhs, offset, m_array, m_offset, length);
            m_offset += length;
        }
        else
        {
            // throw a null value for the string reference
            writeShort(-1);
        }

    } // end writeString(final CharArrayReference)

    protected void writeString(final String string)
    {
        int offset, length, remaining;

        // check that the string exists
        if (string != null)
        {
            offset = 0;
            length = string.length();

            // sanity check that the resulting string reference is less than 64K
            assert length < 64 * 1024 : "InMemoryCacheRenderer::writeString(): string lengths must be < 64K.";

            // write the offset and the length
            writeShort(length);

            // copy the string into this entry, possibly across several buffers
            remaining = m_length - m_offset;
            // Here offset counts characters already copied from the string, so the loop compares
            // against the total length.
            while (length > offset + remaining)
            {
                string.getChars(offset, offset + remaining, m_array, m_offset);
                offset += remaining;
                m_offset += remaining;

                fetch();
                remaining = m_length - m_offset;
            }

            // final copy of the string into the entry
            string.getChars(offset, length, m_array, m_offset);
            // Advances by what the final copy wrote, not by the whole string length.
            m_offset += (length - offset);
        }
        else
        {
            // throw a null value for the string reference
            writeShort(-1);
        }

    } // end writeString(final String)

    protected void writeBinary(byte[] data, int offset, final int length)
    {
        int short1, index, remaining;
        boolean isLengthOdd;

        assert data != null : "InMemoryCacheRenderer::writeBinary(): data is null.";
        // The length is stored as a single 16-bit char, bounded by this assert.
        assert length < 64 * 1024 : "InMemoryCacheRenderer::writeBinary(): binary data must be chunked in sizes smaller than 64K.";

        // store the length
        writeShort(length);

        // Number of whole byte pairs; an odd trailing byte is written separately below.
        short1 = length >> 1;
        isLengthOdd = 1 == (length & 1);
        remaining = m_length - m_offset;
        while (short1 > remaining)
        {
            // package up two bytes in a character
            while (m_offset < m_length)
            {
                // write the character into the array
                m_array[m_offset] = (char)(data[offset++] << 8 | data[offset++] & 0xFF);
                m_offset += 1;
            }

            // fetch the next buffer on the stack
            fetch();
            // remaining chars were written into the buffer just filled before fetch().
            short1 -= remaining;
            remaining = m_length - m_offset;
        }

        // pack the source binary into the shorts
        for (index = 0; index < short1; index += 1)
        {
            // write the character into the array
            m_array[m_offset] = (char)(data[offset++] << 8 | data[offset++] & 0xFF);
            m_offset += 1;
        }

        // pack the final byte into a short, if there is one
        if (isLengthOdd)
            writeShort(data[offset] << 8);

    } // end writeBinary(byte[], int, int)

    protected int getCurrentPosition()
    {
        // combine the number of buffers processed and the offset into a single integer
        return m_processed << 16 | m_offset;

    } // end getCurrentPosition()

    protected void attach()
    {
        CharArrayReference charArrayReference;
        int offset, index;

        // sanity check that there is a current entry and buffer
        assert m_entry != null : "InMemoryCacheRenderer::attach(): m_entry is null.";
        assert m_buffer != null : "InMemoryCacheRenderer::attach(): m_buffer is null.";

        // attach the buffer's char array to the current entry
        charArrayReference = m_buffer.getSubSequence(m_mark, m_offset - m_originating);
        m_entry.attach(charArrayReference);

        // adjust the offset table by the offset into the buffer's char array
        offset = m_buffer.getOffset() - charArrayReference.getOffset() + m_mark;
        if (offset != 0)
        {
            // only the position of each (identifier, position) pair is adjusted
            for (index = 0; index < m_offsetTableSize; index++)
                m_offsetTable[++index] -= offset;

        }

    } // end attach()

    public void release()
    {
        // clean up the current buffer
        if (m_buffer != null)
        {
            m_buffer.release();
            m_buffer = null;

        }

        // drain the stack
        while (m_stack != null && !m_stack.isEmpty())
        {
            Buffer buffer = (Buffer)m_stack.pop();
            buffer.release();
            buffer = null;

        }

    } // end release()

    private final void fetch()
    {
        // sanity check that we are in the process of creating a cache entry
        assert m_entry != null : "InMemoryCacheRenderer::fetch(): m_entry is null.";
        assert !m_stack.isEmpty() : "InMemoryCacheRenderer::fetch(): no more buffers on the stack.";

        // attach the character data
        attach();

        // clean up the buffer
        m_buffer.release();

        // get the first buffer on the stack
        m_buffer = (Buffer)m_stack.pop();
        assert m_buffer != null : "InMemoryCacheRenderer::fetch(): m_buffer is null.";
        m_array = m_buffer.getArray();

        // get the origin and offset
        m_originating = m_buffer.getOffset();
        m_offset = m_originating;
        // A new buffer belongs wholly to the current entry, so its mark restarts at zero.
        m_mark = 0;

        // get the length
        m_length = m_buffer.getLength() + m_offset;
        // Raises the buffer count that getCurrentPosition() puts in the upper bits.
        m_processed += 1;

    } // end fetch()

    protected final BufferAllocator m_bufferAllocator;
    protected final Stack m_stack;

    // state variables
    protected InMemoryCacheEntry m_entry;
    protected Buffer m_buffer;
    protected char[] m_array;
    protected int m_originating; // index of the beginning of the current buffer
    protected int m_mark; // index to mark the beginning of the string reference
    protected int m_offset; // current index in the buffer
    protected int m_length; // bounds of the buffer
    protected int m_processed; // number of buffers processed since adding this entry

    // constants
    protected static final int CACHE_BUFFER_SIZE = 4 * 1024;

}
