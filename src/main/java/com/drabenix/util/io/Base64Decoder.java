package com.drabenix.util.io;

/**
 * Decodes Base64 text (the lexical form of xs:base64Binary) into bytes. Whitespace is skipped.
 */
public class Base64Decoder extends BufferedDecoder
{
    /**
     * The value of each ASCII character in the Base64 alphabet, or -1.
     */
    private static final byte[] VALUES = new byte[128];

    static {
        java.util.Arrays.fill(VALUES, (byte) -1);
        for (int i = 0; i < Base64Encoder.ALPHABET.length; i++) {
            // Every alphabet character is below 128, so the table is indexed directly by the
            // character.
            VALUES[Base64Encoder.ALPHABET[i]] = (byte) i;
        }
    }

    /**
     * This field contains the bits of the current group of four characters.
     */
    private int m_group;

    /**
     * This field contains the number of characters in the current group, padding included.
     */
    private int m_groupCount;

    /**
     * This field contains the number of '=' characters in the current group.
     */
    private int m_padding;

    /**
     * Implements {@link Decoder#decode}.
     */
    public final int decode(char[] text, int offset, int length)
    {
        int taken = 0;
        // Room for three bytes is needed before a character is taken, because that character may
        // complete a group.
        while (taken < length && m_count + 3 <= CAPACITY) {
            char c = text[offset + taken++];
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                continue;
            }
            if (c == '=') {
                m_padding++;
            } else if (c < 128 && VALUES[c] >= 0 && m_padding == 0) {
                // Each character fills 6 bits from the top of a 24-bit group: the first at bit 18,
                // the fourth at bit 0.
                m_group |= VALUES[c] << (18 - 6 * m_groupCount);
            } else {
                throw new IllegalArgumentException("Base64Decoder::decode(): invalid character '" + c + "'.");
            }
            if (++m_groupCount == 4) {
                // Three or four '=' would leave less than one byte, as in "A===".
                if (m_padding > 2) {
                    throw new IllegalArgumentException("Base64Decoder::decode(): invalid padding.");
                }
                // Padding drops trailing bytes: "QQ==" gives one byte and "QUI=" gives two.
                for (int i = 0; i < 3 - m_padding; i++) {
                    m_bytes[m_count++] = (byte) (m_group >> (16 - 8 * i));
                }
                m_group = 0;
                m_groupCount = 0;
                m_padding = 0;
            }
        }
        return taken;
    }

    /**
     * Implements {@link Decoder#end}.
     */
    public final void end()
    {
        // The state is cleared before throwing, so the decoder can still take new text.
        if (m_groupCount != 0) {
            m_group = 0;
            m_groupCount = 0;
            m_padding = 0;
            throw new IllegalArgumentException("Base64Decoder::end(): the text ends inside a group of four characters.");
        }
    }
}
