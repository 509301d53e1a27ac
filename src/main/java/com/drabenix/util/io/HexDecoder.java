package com.drabenix.util.io;

/**
 * Decodes hexadecimal text (the lexical form of xs:hexBinary) into bytes, two digits per byte.
 */
public class HexDecoder extends BufferedDecoder
{
    /**
     * This field contains the value of the first digit of a byte, or -1 between bytes.
     */
    private int m_high = -1;

    /**
     * Implements {@link Decoder#decode}.
     */
    public final int decode(char[] text, int offset, int length)
    {
        // Bytes are decoded until the input or the buffer runs out; the caller passes the untaken
        // rest again.
        int taken = 0;
        while (taken < length && m_count < CAPACITY) {
            char c = text[offset + taken++];
            int digit = Character.digit(c, 16);
            // Character.digit also accepts non-ASCII digits, all above 'f', so only ASCII
            // hexadecimal digits of either case get through.
            if (digit < 0 || c > 'f') {
                throw new IllegalArgumentException("HexDecoder::decode(): invalid character '" + c + "'.");
            }
            // m_high persists between calls, so a byte's two digits may arrive in different calls.
            if (m_high < 0) {
                m_high = digit;
            } else {
                // For example 'A' then '3' gives 0xA3.
                m_bytes[m_count++] = (byte) ((m_high << 4) | digit);
                m_high = -1;
            }
        }
        return taken;
    }

    /**
     * Implements {@link Decoder#end}.
     */
    public final void end()
    {
        if (m_high >= 0) {
            // The state is reset before throwing so the decoder can be used again.
            m_high = -1;
            throw new IllegalArgumentException("HexDecoder::end(): odd number of digits.");
        }
    }
}
