package com.drabenix.util.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;

/**
 * The byte buffer shared by the decoders.
 */
abstract class BufferedDecoder implements Decoder
{
    /**
     * The number of bytes the buffer takes before decode stops taking characters.
     */
    protected static final int CAPACITY = 4096;

    /**
     * This field contains the bytes made so far; it has room beyond the capacity.
     */
    protected final byte[] m_bytes = new byte[CAPACITY + 8];

    /**
     * This field contains the number of bytes in the byte buffer.
     */
    protected int m_count;

    /**
     * Implements {@link Decoder#getEncodedCharacters}.
     */
    public final ByteArrayReference getEncodedCharacters()
    {
        // The bytes are copied, so later decoding into the reused buffer cannot change the
        // returned bytes.
        byte[] bytes = new byte[m_count];
        System.arraycopy(m_bytes, 0, bytes, 0, m_count);
        // Only the finished bytes are emptied. A partial group held by the subclass stays for the
        // next characters.
        m_count = 0;
        return new ByteArraySequence(bytes, 0, bytes.length);
    }
}
