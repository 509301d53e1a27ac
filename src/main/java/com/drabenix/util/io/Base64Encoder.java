package com.drabenix.util.io;

/**
 * Encodes binary data in Base64 (RFC 2045 alphabet, with '=' padding and no line breaks), the
 * lexical form of xs:base64Binary.
 */
public class Base64Encoder extends BufferedEncoder
{
    /**
     * The Base64 alphabet.
     */
    static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * This field contains the bytes of the current group of three, as the high bits of an int.
     */
    private int m_group;

    /**
     * This field contains the number of bytes in the current group.
     */
    private int m_groupCount;

    /**
     * Implements {@link Encoder#encode}.
     */
    public final int encode(byte[] data, int offset, int length)
    {
        int taken = 0;
        // Each group of three bytes writes four characters, so four must fit before a byte is
        // taken.
        while (taken < length && m_count + 4 <= CAPACITY) {
            // The mask stops a negative byte from sign-extending into the other bytes of the
            // group.
            m_group |= (data[offset + taken++] & 0xFF) << (16 - 8 * m_groupCount);
            if (++m_groupCount == 3) {
                writeGroup();
            }
        }
        return taken;
    }

    /**
     * Implements {@link Encoder#end}.
     */
    public final void end()
    {
        if (m_groupCount > 0) {
            writeGroup();
        }
    }

    /**
     * Writes the current group as four characters, padded with '=' for a short group.
     */
    private void writeGroup()
    {
        for (int i = 0; i < 4; i++) {
            // A group of n bytes gives n+1 characters followed by '=' padding. The single byte
            // 0x4D gives "TQ==".
            m_text[m_count++] = (i <= m_groupCount) ? ALPHABET[(m_group >> (18 - 6 * i)) & 0x3F] : '=';
        }
        m_group = 0;
        m_groupCount = 0;
    }
}
