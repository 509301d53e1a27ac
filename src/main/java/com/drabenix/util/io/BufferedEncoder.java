package com.drabenix.util.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * The text buffer shared by the encoders that turn each group of bytes into a fixed number of
 * characters.
 */
abstract class BufferedEncoder implements Encoder
{
    /**
     * The number of characters the buffer takes before encode stops taking bytes.
     */
    protected static final int CAPACITY = 4096;

    /**
     * This field contains the text made so far; it has room beyond the capacity for the text
     * that end() adds.
     */
    protected final char[] m_text = new char[CAPACITY + 8];

    /**
     * This field contains the number of characters in the text buffer.
     */
    protected int m_count;

    /**
     * Implements {@link Encoder#getEncodedBytes}.
     */
    public final CharArrayReference getEncodedBytes()
    {
        // The text is copied into a new String, so reuse of m_text cannot change the returned
        // text.
        CharArrayReference result = new CharString(new String(m_text, 0, m_count));
        // A partial group held by the subclass is kept. end() adds its characters beyond CAPACITY,
        // into the spare room.
        m_count = 0;
        return result;
    }
}
