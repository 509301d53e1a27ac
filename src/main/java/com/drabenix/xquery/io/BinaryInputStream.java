/*
 * Collects binary content that a writer stores through the OutputSequence interface, and lets it
 * be read back as an InputStream. Bytes are kept in fixed 4096-byte blocks held in a growable
 * array of blocks. Writes advance a write cursor (block number plus offset) and reads advance a
 * separate read cursor, so reading can start before writing has finished. Only storeBinary accepts
 * data; every other store method throws UnsupportedOperationException. writeReset and readReset
 * rewind each cursor on its own, which lets the allocated blocks be refilled and read again.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;

import java.io.InputStream;

/*
 * InputStream that takes its input from its writers instead of from bytes stored in
 * a byte array.
 */
public class BinaryInputStream extends InputStream implements OutputSequence
{
    /**
     * Array of 4096-byte blocks. It starts with room for 16 blocks, and storeBinary grows it by 16
     * more when the write cursor runs past the end.
     */
    private byte[][] m_buffers = new byte[BLOCK_ALLOCATION_SIZE][];
    /**
     * Index of the block currently being written. Every block up to this one holds data.
     */
    private int m_writePosition;
    /**
     * Offset of the next free byte in the current write block, from 0 to 4096. A value of 4096
     * means that block is full.
     */
    private int m_writeIndex;
    /**
     * Read cursor, kept the same way as the write cursor. It must never pass the write cursor.
     */
    private int m_readPosition;
    private int m_readIndex;
    private static final int CHUNK_BLOCK_SIZE = 4096;
    private static final int BLOCK_ALLOCATION_SIZE = 16;

    public BinaryInputStream()
    {
        // Block 0 is allocated up front because the direct write path in storeBinary copies into
        // the current block without checking for null.
        m_buffers[m_writePosition] = new byte[CHUNK_BLOCK_SIZE];
    }

    public int read()
    {
        // The index is only moved to the next block lazily, on the following read. So after
        // reading the last byte of a block, m_readIndex stays at 4096 until the next call.
        if (m_readIndex == CHUNK_BLOCK_SIZE)
        {
            // current block exhausted, move to the next one.
            m_readPosition++;
            m_readIndex = 0;
        }
        // Data ends when the read cursor is past the last written block, or has reached the write
        // offset within it. With nothing written, both cursors are 0/0 and the result is -1.
        if (m_readPosition > m_writePosition || (m_readPosition == m_writePosition && m_readIndex >= m_writeIndex))
        {
            // can't read more.
            return -1;
        }

        // Masking with 0xff returns 0..255, so a stored byte 0xFF gives 255 and is not confused
        // with the -1 end marker.
        return m_buffers[m_readPosition][m_readIndex++] & 0xff;
    }

    public int read(byte[] buffer, int offset, int length)
    {
        if (m_readIndex == CHUNK_BLOCK_SIZE)
        {
            // current block exhausted, move to the next one.
            m_readPosition++;
            m_readIndex = 0;
        }
        if (m_readPosition > m_writePosition || (m_readPosition == m_writePosition && m_readIndex >= m_writeIndex))
        {
            // can't read more.
            return -1;
        }
        // Reading from a block before the last written one. Such a block is full, so the whole
        // tail of that block is available.
        if (m_readPosition < m_writePosition)
        {
            // not reading from the last written block.
            int difference = length - (CHUNK_BLOCK_SIZE - m_readIndex);
            // request fits in the current block.
            if (difference <= 0)
            {
                // can copy.
                System.arraycopy(m_buffers[m_readPosition], m_readIndex, buffer, offset, length);
                m_readIndex += length;
                return length;
            }
            // Example: read cursor at block 0 offset 4000, write cursor at block 2 offset 808,
            // length 5000. First 96 bytes are copied here, then 4096 from block 1, then 808 from
            // block 2, for a total of 5000 and a read index of 808.
            int accumulated = CHUNK_BLOCK_SIZE - m_readIndex;
            System.arraycopy(m_buffers[m_readPosition], m_readIndex, buffer, offset, accumulated);
            // subsequent blocks.
            int toRender = 0;
            // The && short-circuits, so the block number is only incremented while bytes are still
            // wanted. When the loop stops because the request is filled, m_readPosition stays on
            // the last block copied from.
            while (accumulated < length && ++m_readPosition < m_writePosition)
            {
                // complete block.
                toRender = Math.min(CHUNK_BLOCK_SIZE, (length - accumulated));
                System.arraycopy(m_buffers[m_readPosition], 0, buffer, offset + accumulated, toRender);
                accumulated += toRender;
            }
            // The loop also stops on reaching the last written block. That block holds only
            // m_writeIndex bytes, so the result can be shorter than length.
            if (accumulated < length)
            {
                // from last block.
                toRender = Math.min(m_writeIndex, (length - accumulated));
                System.arraycopy(m_buffers[m_readPosition], 0, buffer, offset + accumulated, toRender);
                accumulated += toRender;
            }
            // The new offset is the number of bytes taken from the last block touched, because
            // each block after the first is read from offset 0.
            m_readIndex = toRender;
            return accumulated;
        }
        // just read whatever byte are available in the current buffer.
        int toRender = Math.min((m_writeIndex - m_readIndex), length);
        // Within the last written block, only the bytes between the read and write offsets are
        // available, so fewer than length bytes may be returned.
        System.arraycopy(m_buffers[m_readPosition], m_readIndex, buffer, offset, toRender);
        m_readIndex += toRender;
        return toRender;
    }

    /**
     * No name table is provided, since only binary content is stored.
     */
    public final QNameTable getNameTable()
    {
        // nothing to do.
        return null;
    }

    /**
     * Only binary content is accepted. Each non-binary store method throws
     * UnsupportedOperationException, which is unchecked and not a TLException.
     */
    public final void storeDocument(CharArrayReference documentURI) throws TLException
    {
        throw new UnsupportedOperationException("binary nodes only");
    }

    public final void storeNamespace(CharArrayReference prefix, CharArrayReference namespaceURI, int depth,
            AttributeMarkup attributeMarkup, boolean isComplete) throws TLException
    {
        throw new UnsupportedOperationException("binary nodes only");
    }

    public final void storeAttribute(CharArrayReference prefix, QName name, CharArrayReference value, int depth,
            TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException
    {
        throw new UnsupportedOperationException("binary nodes only");
    }

    /**
     * Appends bytes at the write cursor. Data that does not fit in the free space of the current
     * block is spread over as many following blocks as needed.
     */
    public final void storeBinary(CharArrayReference contentType, byte[] data, int offset, int length, int depth,
            boolean isComplete) throws TLException
    {
        // need to adjust block size?
        if ((CHUNK_BLOCK_SIZE - m_writeIndex) < length)
        {
            // write the start of the data.
            System.arraycopy(data, offset, m_buffers[m_writePosition], m_writeIndex, CHUNK_BLOCK_SIZE - m_writeIndex);
            // next!
            int remaining = length - (CHUNK_BLOCK_SIZE - m_writeIndex);
            // Each pass moves to the next block, growing the block array by 16 when it is full,
            // and fills that block with up to 4096 bytes.
            while (remaining > 0)
            {
                // very large chunks can span several blocks.
                m_writePosition++;
                // need to expand block size?
                if (m_writePosition == m_buffers.length)
                {
                    // Create expanded list of buffers.
                    byte[][] buffers = new byte[m_writePosition + BLOCK_ALLOCATION_SIZE][];
                    // Transfer existing buffers.
                    System.arraycopy(m_buffers, 0, buffers, 0, m_writePosition);
                    // Carry on.
                    m_buffers = buffers;
                }
                // need new block?
                if (m_buffers[m_writePosition] == null)
                {
                    // Blocks kept from before a writeReset are reused; new ones are only allocated
                    // where the slot is still null.
                    m_buffers[m_writePosition] = new byte[CHUNK_BLOCK_SIZE];
                }
                // only write remaining chunk.
                int toRender = Math.min(remaining, CHUNK_BLOCK_SIZE);
                System.arraycopy(data, offset + length - remaining, m_buffers[m_writePosition], 0, toRender);
                // A full block size is subtracted even when fewer bytes were copied, so on the
                // last pass remaining ends at or below zero.
                remaining -= CHUNK_BLOCK_SIZE;
            }
            // Converts the overshoot back into an offset. Example: write offset 4000 and length
            // 5000 copies 96 bytes first, leaving remaining 4904. Then 4096 bytes fill the next
            // block (remaining 808), and 808 go into the block after that (remaining -3288). 4096
            // + (-3288) = 808.
            m_writeIndex = remaining + CHUNK_BLOCK_SIZE;
            return;
        }
        // just write in the current block.
        System.arraycopy(data, offset, m_buffers[m_writePosition], m_writeIndex, length);
        // The current block may end up exactly full at 4096. The next call then copies zero bytes
        // here and continues in a fresh block.
        m_writeIndex += length;
    }

    public final void storeCData(CharArrayReference data, int depth, boolean isComplete) throws TLException
    {
        throw new UnsupportedOperationException("binary nodes only");
    }

    public final void storeComment(CharArrayReference data, int depth, boolean isComplete) throws TLException
    {
        throw new UnsupportedOperationException("binary nodes only");
    }

    public final void storeElement(CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation,
            boolean isNil) throws TLException
    {
        throw new UnsupportedOperationException("binary nodes only");
    }

    public final void storePI(CharArrayReference target, CharArrayReference data, int depth,
            CharArrayReference whiteSpace, boolean isComplete) throws TLException
    {
        throw new UnsupportedOperationException("binary nodes only");
    }

    public final void storeText(CharArrayReference data, int depth, boolean isComplete) throws TLException
    {
        throw new UnsupportedOperationException("binary nodes only");
    }

    public final void storeWhiteSpace(CharArrayReference data, int depth, boolean isComplete) throws TLException
    {
        throw new UnsupportedOperationException("binary nodes only");
    }

    public final void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding,
            CharArrayReference standalone, CharArrayReference original) throws TLException
    {
        throw new UnsupportedOperationException("binary nodes only");
    }

    public final void storeDocTypeDeclaration(CharArrayReference name, CharArrayReference externalId,
            CharArrayReference declarations, DocTypeMarkup markup, boolean isComplete) throws TLException
    {
        throw new UnsupportedOperationException("binary nodes only");
    }

    public final void storeTypedValue(TypedValue typedValue) throws TLException
    {
        throw new UnsupportedOperationException("binary nodes only");
    }

    /**
     * Nothing is buffered beyond the blocks, so completion needs no action.
     */
    public final void setComplete() throws TLException
    {
    }

    public final void notify(Priority priority, TLException exception) throws TLException
    {
        /*
         * Notifications are ignored.
         */
    }

    /**
     * Rewinds writing to block 0 but keeps the allocated blocks for reuse. The read cursor is left
     * as it is, so call readReset as well to read the new data from the start.
     */
    public final void writeReset()
    {
        m_writePosition = 0;
        m_writeIndex = 0;
    }

    /**
     * Rewinds reading only, so the bytes already written can be read again from the start.
     */
    public final void readReset()
    {
        m_readPosition = 0;
        m_readIndex = 0;
    }
}
