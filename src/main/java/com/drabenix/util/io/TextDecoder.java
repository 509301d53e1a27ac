package com.drabenix.util.io;

import java.nio.charset.Charset;

/**
 * Decodes text into its bytes in UTF-8, so that a string can be read as binary data. A surrogate
 * pair is never split between two calls.
 */
public class TextDecoder extends BufferedDecoder
{
    /**
     * The UTF-8 character set.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Implements {@link Decoder#decode}.
     */
    public final int decode(char[] text, int offset, int length)
    {
        // A char takes at most 3 UTF-8 bytes (a surrogate pair, 2 chars, takes 4), so this many
        // always fit; with 10 free bytes, 3 chars are taken.
        int taken = Math.min(length, (CAPACITY - m_count) / 3);
        // A high surrogate with more input after it is held back so the pair is encoded together
        // in the next call.
        if (taken > 0 && taken < length && Character.isHighSurrogate(text[offset + taken - 1])) {
            taken--;
        }
        byte[] bytes = new String(text, offset, taken).getBytes(UTF_8);
        System.arraycopy(bytes, 0, m_bytes, m_count, bytes.length);
        m_count += bytes.length;
        return taken;
    }

    /**
     * Implements {@link Decoder#end}.
     */
    public final void end()
    {
    }
}
