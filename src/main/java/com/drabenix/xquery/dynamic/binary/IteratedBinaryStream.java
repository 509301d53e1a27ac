/*
 * Presents the binary chunks produced by a node iterator as one continuous InputStream. bind
 * supplies the iterator, and whenever the current chunk is used up, ensureStream asks it for the
 * next node with the inner ConsumerSequence as target. That sequence's storeBinary points m_bytes,
 * m_start and m_end at the delivered chunk, and the read methods and available take bytes from
 * that window. When no node comes back, or no iterator is bound, the window becomes start 0 and
 * end -1, which the readers treat as end of stream.
 */
package com.drabenix.xquery.dynamic.binary;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.dynamic.AbstractOutputSequence;
import com.drabenix.xquery.io.NodeIterator;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream over the binary content delivered by a node iterator.
 */
public class IteratedBinaryStream extends InputStream {

    /**
     * Field m_nodeIterator.
     */
    private NodeIterator m_nodeIterator;

    /**
     * Field m_consumer.
     */
    private final OutputSequence m_consumer = new ConsumerSequence();

    /**
     * Field m_bytes.
     */
    private byte[] m_bytes;

    /**
     * Field m_start.
     */
    private int m_start;

    /**
     * Field m_end.
     */
    private int m_end;

    /**
     * Method available.
     * @return int
     * @throws IOException
     */
    public int available() throws IOException {
        ensureStream();
        // At end of stream the window is 0 to -1, so this returns -1 rather than 0.
        return m_end - m_start;
    }

    /**
     * Method read.
     * @return int
     * @throws IOException
     */
    public int read()  throws IOException {
        ensureStream();
        // Stays -1 when the window is still empty after a refill attempt.
        int result = -1;
        if (m_start < m_end) {
            // Masking turns the signed byte into the 0 to 255 range that InputStream requires.
            result = m_bytes[m_start] & 0xFF;
            ++m_start;
        }
        return result;
    }

    /**
     * Method read.
     * @param bytes byte[]
     * @param offset int
     * @param length int
     * @return int
     * @throws IOException
     */
    public int read(byte [] bytes, int offset, int length) 
    throws IOException {
        ensureStream();
        int rendered = 0;
        // This is negative at end of stream, which skips both copy paths below and leads to -1.
        int avail = m_end - m_start;
        if (avail < length) {
            // Drains whole chunks while each is shorter than what is still wanted; e.g. with a
            // chunk of 3 and length 5 it copies 3 and refills, and if the next chunk holds 4 the
            // loop stops with length 2.
            while ((avail > 0) && (avail < length)) {
                System.arraycopy(m_bytes, m_start, bytes, offset, avail);
                // Marking the chunk as used up makes the following ensureStream fetch the next
                // node.
                m_start = m_end;
                ensureStream();
                rendered += avail;
                length -= avail;
                offset += avail;
                avail = m_end - m_start;
            }
            if ((avail > 0) && (length > 0)) {
                // Takes only the part still wanted: in the example, 2 of the 4 bytes, leaving 2
                // for later reads and returning 5.
                System.arraycopy(m_bytes, m_start, bytes, offset, length);
                m_start += length;
                rendered += length;
            }
        } else {
            System.arraycopy(m_bytes, m_start, bytes, offset, length);
            m_start += length;
            rendered = length;
        }
        // Zero bytes copied, including a zero-length request, is reported as -1.
        return (rendered == 0)? -1: rendered;
    }
  
    /**
     * Method bind.
     * @param iterable Iterable
     */
    public final void bind(com.drabenix.xquery.io.Iterable iterable) {
        // The iterator is taken once here, and bind must come before reading, since without an
        // iterator ensureStream reports end of stream.
        m_nodeIterator = iterable.getIterator();
    }

    /**
     * Method reset.
     */
    public final void reset() {
        // Drops the current window so that the next read pulls a new chunk; the bound iterator is
        // kept.
        m_bytes = null;
        m_end = 0;
        m_start = 0;
    }

    /**
     * Method ensureStream.
     */
    private final void ensureStream() throws IOException {
        // Refills only once the window is empty, so a chunk with bytes left is not replaced.
        if (m_end <= m_start) {
            boolean has = false;
            try {
                // m_consumer's storeBinary is the only place that fills the window with a new
                // chunk.
                has = (m_nodeIterator != null)
                    && m_nodeIterator.nextNode(m_consumer);
            } catch (TLException e) {
                // The TLException is wrapped in TLIOException so it can leave through the stream's
                // throws clause.
                throw new TLIOException(e);
            }
            if (!has) {
                m_bytes = null;
                m_start = 0;
                // This end marker puts end -1 below start 0, which keeps available at -1 and makes
                // the reads return -1.
                m_end = -1;
            }
        }
    }

    /**
     * Class ConsumerSequence.
     */
    private final class ConsumerSequence extends AbstractOutputSequence {

        /**
         * @see com.drabenix.xml.io.OutputSequence#storeBinary(CharArrayReference, byte[], int, int, int, boolean)
         */
        public final void storeBinary(CharArrayReference type, 
                                      byte[] data, 
                                      int offset, 
                                      int length, 
                                      int depth, 
                                      boolean last)
        throws TLException {
            // The array reference itself is kept, not copied, so its contents must stay unchanged
            // until the chunk has been read.
            m_bytes = data;
            m_start = offset;
            m_end = offset+length;
        }
    }
}
